// Stand-in for the outside com.lunaimaging media processors: only the members this application calls.
package com.lunaimaging.util.lasdocbuilder.processors;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.util.LunaBookManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Processes a book folder as the book upload leaves it: book.properties, and the page images in
 * "images" (named by page number) or the whole book as one PDF.
 * Into the generated book folder, <base media dir>/BOOK/<collection>/<batch>/<book>, it writes a
 * JPEG of each page (resolution size 3; page images ImageIO cannot read are copied as they are),
 * the text of each page of a PDF book (<page>.txt), book.properties with TotalPages, and
 * <book>.book, the list of the page files. The cover (first page) is written at sizes 0 to 2.
 * These book files are the internal media files of the results; url3 is the .book file.
 */
public class BookProcessor extends ImageProcessor
{
	/** Resolution size of the pages. */
	public static final int PAGE_SIZE = 3;

	protected boolean useWordBasedTextStripper = false;

	/** With word-based text, the page text is written one word a line instead of as the page's lines. */
	public void setUseWordBasedTextStripper(boolean useWordBasedTextStripper)
	{
		this.useWordBasedTextStripper = useWordBasedTextStripper;
	}

	@Override
	public boolean processFile(boolean isUploadSource) throws IOException
	{
		String bookName = source.getName();
		Properties bookProperties = new Properties();
		File propertiesFile = new File(source, LunaBookManager.BOOK_PROPERTIES);
		if (propertiesFile.isFile())
		{
			InputStream in = new FileInputStream(propertiesFile);
			try
			{
				bookProperties.load(in);
			}
			finally
			{
				in.close();
			}
		}

		File bookFolder = outputFile(PAGE_SIZE, ImageFile.FORMAT_BOOK, bookName);
		FileUtils.forceMkdir(bookFolder);
		FileUtils.cleanDirectory(bookFolder);
		List<String> bookFiles = new ArrayList<String>();
		BufferedImage cover = null;
		int pageCount = 0;
		File sourceItem;

		File imagesFolder = new File(source, "images");
		if (imagesFolder.isDirectory())
		{
			File[] images = imagesFolder.listFiles();
			if (images == null || images.length == 0)
			{
				return false;
			}
			// page names are zero-padded numbers, so name order is page order
			Arrays.sort(images);
			sourceItem = images[0];
			for (File image : images)
			{
				BufferedImage page = ImageIO.read(image);
				if (page == null)
				{
					File copy = new File(bookFolder, image.getName());
					FileUtils.copyFile(image, copy);
					bookFiles.add(copy.getPath());
				}
				else
				{
					cover = (cover == null) ? page : cover;
					bookFiles.add(writePage(page, bookFolder, FilenameUtils.getBaseName(image.getName())));
				}
				pageCount++;
			}
		}
		else
		{
			File[] pdfs = source.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
			if (pdfs == null || pdfs.length == 0)
			{
				logger.error("Book " + source.getPath() + " has neither an images folder nor a PDF");
				return false;
			}
			sourceItem = pdfs[0];
			PDDocument document = PDDocument.load(sourceItem);
			try
			{
				PDFRenderer renderer = new PDFRenderer(document);
				PDFTextStripper stripper = new PDFTextStripper();
				pageCount = document.getNumberOfPages();
				String pageNameFormat = "%0" + Math.max(4, String.valueOf(pageCount).length()) + "d";
				for (int i = 0; i < pageCount; i++)
				{
					String pageName = String.format(pageNameFormat, i + 1);
					BufferedImage page = renderer.renderImageWithDPI(i, PDFProcessor.PAGE_DPI, ImageType.RGB);
					cover = (cover == null) ? page : cover;
					bookFiles.add(writePage(page, bookFolder, pageName));

					stripper.setStartPage(i + 1);
					stripper.setEndPage(i + 1);
					String text = stripper.getText(document).trim();
					if (text.length() > 0)
					{
						if (useWordBasedTextStripper)
						{
							text = String.join(System.lineSeparator(), text.split("\\s+"));
						}
						File textFile = new File(bookFolder, pageName + ".txt");
						FileUtils.writeStringToFile(textFile, text, StandardCharsets.UTF_8);
						bookFiles.add(textFile.getPath());
					}
				}
			}
			finally
			{
				document.close();
			}
		}
		if (pageCount == 0)
		{
			return false;
		}

		if (bookProperties.getProperty("BookIdentifier") == null)
		{
			bookProperties.setProperty("BookIdentifier", bookName);
		}
		bookProperties.setProperty("TotalPages", String.valueOf(pageCount));
		OutputStream out = new FileOutputStream(new File(bookFolder, LunaBookManager.BOOK_PROPERTIES));
		try
		{
			bookProperties.store(out, null);
		}
		finally
		{
			out.close();
		}
		File bookFile = new File(bookFolder, bookName + ".book");
		StringBuilder pageList = new StringBuilder();
		for (String path : bookFiles)
		{
			pageList.append(FilenameUtils.getName(path)).append('\n');
		}
		FileUtils.writeStringToFile(bookFile, pageList.toString(), StandardCharsets.UTF_8);

		ProcessedMediaResolutionResults[] resolutions = new ProcessedMediaResolutionResults[PAGE_SIZE];
		for (int size = 0; cover != null && size < PAGE_SIZE; size++)
		{
			resolutions[size] = writeJpeg(cover, size, bookName + ".jpg", ImageFile.MEDIA_TYPE_BOOK);
		}
		MediaFileMetadata metadata = new MediaFileMetadata(sourceItem.getPath());
		metadata.getMetadata();
		setMediaDetails(bookFile, ImageFile.getMediaTypeToString(ImageFile.MEDIA_TYPE_BOOK), bookProperties.getProperty("BookIdentifier"), "BOOK");
		generatedMediaResults = new ProcessedMediaResults(metadata, resolutions, bookFiles);
		return true;
	}

	/** Writes the page at the page size as <page name>.jpg in the book folder. */
	protected String writePage(BufferedImage page, File bookFolder, String pageName) throws IOException
	{
		File file = new File(bookFolder, pageName + ".jpg");
		writeJpeg(scale(page, SIZES[PAGE_SIZE]), file);
		return file.getPath();
	}
}
