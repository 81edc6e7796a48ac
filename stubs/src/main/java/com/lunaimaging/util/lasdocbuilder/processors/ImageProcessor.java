// Stand-in for the outside com.lunaimaging media processors: only the members this application calls.
package com.lunaimaging.util.lasdocbuilder.processors;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.ImageFile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Processes the images ImageIO reads: writes a JPEG of each resolution size, and a copy of the
 * source when it is to be uploaded too. The results are indexed by resolution size, the source
 * copy after the sizes.
 */
public class ImageProcessor extends Processor
{
	/** Longest side in pixels of the JPEG of each resolution size (0 is the thumbnail); smaller images are not enlarged. */
	public static final int[] SIZES = { 96, 192, 480, 1024, 2048 };

	/** Index of the source copy among the generated results. */
	protected static final int SOURCE_INDEX = SIZES.length;

	public ImageProcessor()
	{
		for (String suffix : ImageIO.getReaderFileSuffixes())
		{
			String ext = suffix.toLowerCase();
			if (!Jp2Processor.JP2_EXTENSIONS.contains(ext) && !supportedExtensions.contains(ext))
			{
				supportedExtensions.add(ext);
			}
		}
	}

	@Override
	public boolean processFile(boolean isUploadSource) throws IOException
	{
		BufferedImage image = ImageIO.read(source);
		if (image == null)
		{
			logger.error("No image could be read from " + source.getPath());
			return false;
		}
		ProcessedMediaResolutionResults[] resolutions = new ProcessedMediaResolutionResults[SOURCE_INDEX + 1];
		String name = FilenameUtils.getBaseName(source.getName()) + ".jpg";
		for (int size = 0; size < SIZES.length; size++)
		{
			resolutions[size] = writeJpeg(image, size, name, ImageFile.MEDIA_TYPE_IMAGE);
		}
		if (isUploadSource)
		{
			resolutions[SOURCE_INDEX] = copySource(ImageFile.FORMAT_SOURCE, new Dimension(image.getWidth(), image.getHeight()));
		}
		finish(resolutions, new File(resolutions[3].generatedFilepath), "JPEG");
		return true;
	}

	/** Writes the image scaled to the resolution size as a JPEG in that size's directory. */
	protected ProcessedMediaResolutionResults writeJpeg(BufferedImage image, int size, String filename, int mediaType) throws IOException
	{
		BufferedImage scaled = scale(image, SIZES[size]);
		File file = outputFile(size, ImageFile.FORMAT_JPEG, filename);
		writeJpeg(scaled, file);
		return new ProcessedMediaResolutionResults(filename, ImageFile.FORMAT_JPEG, mediaType, new Dimension(scaled.getWidth(), scaled.getHeight()), file.getPath());
	}

	/** Copies the source, unchanged, into the directory of the format. */
	protected ProcessedMediaResolutionResults copySource(int format, Dimension dimensions) throws IOException
	{
		File copy = outputFile(0, format, source.getName());
		FileUtils.copyFile(source, copy);
		return new ProcessedMediaResolutionResults(source.getName(), format, ImageFile.MEDIA_TYPE_IMAGE, dimensions, copy.getPath());
	}

	/** Sets the media details and the results, with the metadata of the source. */
	protected void finish(ProcessedMediaResolutionResults[] resolutions, File mainFile, String format)
	{
		MediaFileMetadata metadata = new MediaFileMetadata(source.getPath());
		metadata.getMetadata();
		setMediaDetails(mainFile, ImageFile.getMediaTypeToString(ImageFile.MEDIA_TYPE_IMAGE), source.getName(), format);
		generatedMediaResults = new ProcessedMediaResults(metadata, resolutions, null);
	}

	protected static void writeJpeg(BufferedImage image, File file) throws IOException
	{
		if (!ImageIO.write(image, "jpg", file))
		{
			throw new IOException("No JPEG writer for " + file.getPath());
		}
	}

	/** @return the image fitted into maxSide x maxSide, as RGB on white (JPEG has no transparency) */
	protected static BufferedImage scale(BufferedImage image, int maxSide)
	{
		double ratio = Math.min(1.0, (double) maxSide / Math.max(image.getWidth(), image.getHeight()));
		int width = Math.max(1, (int) Math.round(image.getWidth() * ratio));
		int height = Math.max(1, (int) Math.round(image.getHeight() * ratio));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}
}
