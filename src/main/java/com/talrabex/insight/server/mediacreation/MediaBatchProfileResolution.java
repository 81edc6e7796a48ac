package com.talrabex.insight.server.mediacreation;

import com.talrabex.insight.server.ImageFile;

/**
 * A resolution of a media batch: its size (0 is the smallest) and format type. Its files are kept
 * in a directory named as the uploader sends them: "Size<n>" for JPEG, "JP2K" for JPEG 2000, and
 * the format name (SOURCE, AUDIO, VIDEO, MISC, BOOK) otherwise.
 */
public class MediaBatchProfileResolution
{
	protected int resolutionSize;
	protected int formatType;

	public MediaBatchProfileResolution(int resolutionSize, int formatType)
	{
		this.resolutionSize = resolutionSize;
		this.formatType = formatType;
	}

	/** @return the directory of this resolution, relative to the base media directory */
	public String getRelativeDirectoryPath()
	{
		// Only JPEG directories carry the size, so other formats share one directory whatever
		// their size. Size 2 JPEG gives "Size2"; an unknown format gives "MISC".
		switch (formatType)
		{
			case ImageFile.FORMAT_JPEG:
				return "Size" + resolutionSize;
			case ImageFile.FORMAT_JP2:
				return "JP2K";
			default:
				return ImageFile.getFormatTypeToString(formatType);
		}
	}
}
