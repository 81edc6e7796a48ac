// Stand-in for the outside com.lunaimaging media processors: only the members this application calls.
package com.lunaimaging.util.lasdocbuilder.processors;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

/**
 * Processes videos: the video itself is kept as the media file (as the base processor does);
 * frames are decoded with jcodec, which reads H.264 video in MP4 and QuickTime files.
 */
public class VideoProcessor extends Processor
{
	public VideoProcessor()
	{
		supportedExtensions.addAll(Arrays.asList("mp4", "m4v", "mov"));
	}

	/**
	 * Writes a frame of the video as an image named after the video in the video's folder
	 * (clip.mp4 gives clip.bmp for the format "bmp").
	 *
	 * @param frameNumber 0 for the first frame
	 * @param format an ImageIO format name, e.g. "bmp" or "jpg"
	 * @throws IOException if the frame cannot be decoded or written
	 */
	public static void extractFrame(File video, int frameNumber, String format) throws IOException, JCodecException
	{
		Picture picture = FrameGrab.getFrameFromFile(video, frameNumber);
		if (picture == null)
		{
			throw new IOException("No frame " + frameNumber + " in " + video.getPath());
		}
		BufferedImage image = AWTUtil.toBufferedImage(picture);
		File frame = new File(video.getParentFile(), FilenameUtils.getBaseName(video.getName()) + "." + format);
		if (!ImageIO.write(image, format, frame))
		{
			throw new IOException("No image writer for the format " + format);
		}
	}
}
