// Stand-in for the outside com.lunaimaging media processors: only the members this application calls.
package com.lunaimaging.util.lasdocbuilder.processors;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Processes PDF documents: the PDF itself is kept as the media file (as the base processor does);
 * its pages are rendered with PDFBox.
 */
public class PDFProcessor extends Processor
{
	/** Resolution at which pages are rendered. */
	public static final float PAGE_DPI = 150f;

	public PDFProcessor()
	{
		supportedExtensions.add("pdf");
	}

	/**
	 * Renders a page of the PDF as a JPEG named after the PDF (report.pdf gives report.jpg) in the folder.
	 *
	 * @param pageIndex 0 for the first page
	 * @return false if the PDF has no such page
	 */
	public static boolean extractPage(File pdf, int pageIndex, File folder) throws IOException
	{
		PDDocument document = PDDocument.load(pdf);
		try
		{
			if (pageIndex < 0 || pageIndex >= document.getNumberOfPages())
			{
				return false;
			}
			File page = new File(folder, FilenameUtils.getBaseName(pdf.getName()) + ".jpg");
			return ImageIO.write(new PDFRenderer(document).renderImageWithDPI(pageIndex, PAGE_DPI, ImageType.RGB), "jpg", page);
		}
		finally
		{
			document.close();
		}
	}
}
