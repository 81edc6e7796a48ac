// Stand-in for the outside com.lunaimaging media processors: only the members this application calls.
// The JDK has no JPEG 2000 writer (nor reader). The source, being JPEG 2000 already, is therefore
// copied unchanged as the JP2 derivative (so the .jp2 name the uploader sends under JP2K holds real
// JPEG 2000 data), and the JPEG sizes are written only when a JPEG 2000 reader plugin is installed.
package com.lunaimaging.util.lasdocbuilder.processors;

import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.server.ImageFile;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

/**
 * Processes JPEG 2000 images. The results are indexed by resolution size, then the source copy,
 * then the JP2 file.
 */
public class Jp2Processor extends ImageProcessor
{
	public static final List<String> JP2_EXTENSIONS = Arrays.asList("jp2", "j2k", "jpx", "jpf");

	protected static final int JP2_INDEX = SOURCE_INDEX + 1;

	public Jp2Processor()
	{
		supportedExtensions = new Vector<String>(JP2_EXTENSIONS);
	}

	@Override
	public boolean processFile(boolean isUploadSource) throws IOException
	{
		ProcessedMediaResolutionResults[] resolutions = new ProcessedMediaResolutionResults[JP2_INDEX + 1];
		// null when no JPEG 2000 reader is installed
		BufferedImage image = ImageIO.read(source);
		Dimension dimensions = new Dimension(-1, -1);
		if (image != null)
		{
			dimensions = new Dimension(image.getWidth(), image.getHeight());
			String name = FilenameUtils.getBaseName(source.getName()) + ".jpg";
			for (int size = 0; size < SIZES.length; size++)
			{
				resolutions[size] = writeJpeg(image, size, name, ImageFile.MEDIA_TYPE_IMAGE);
			}
		}
		resolutions[JP2_INDEX] = copySource(ImageFile.FORMAT_JP2, dimensions);
		if (isUploadSource)
		{
			resolutions[SOURCE_INDEX] = copySource(ImageFile.FORMAT_SOURCE, dimensions);
		}
		File mainFile = new File((image != null ? resolutions[3] : resolutions[JP2_INDEX]).generatedFilepath);
		finish(resolutions, mainFile, image != null ? "JPEG" : "JP2");
		return true;
	}
}
