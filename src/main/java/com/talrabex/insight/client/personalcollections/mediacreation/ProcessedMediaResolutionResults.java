package com.talrabex.insight.client.personalcollections.mediacreation;

import java.awt.Dimension;

/**
 * One file generated from a media item: a resolution, the JPEG 2000 image or the copied source.
 */
public class ProcessedMediaResolutionResults
{
	/** Name of the generated file (no path). */
	public String filename;

	/** Format type, see ImageFile.FORMAT_*. */
	public int format;

	/** Media type of the item, see ImageFile.MEDIA_TYPE_*. */
	public int mediaType;

	/** Width and height of the generated file, -1 each when not an image. */
	public Dimension generatedDimensions;

	/** Local path of the generated file. */
	public String generatedFilepath;

	/**
	 * Values are kept as given. The Dimension is held by reference, so changing it later changes
	 * this result.
	 */
	public ProcessedMediaResolutionResults(String filename, int format, int mediaType, Dimension generatedDimensions, String generatedFilepath)
	{
		this.filename = filename;
		this.format = format;
		this.mediaType = mediaType;
		this.generatedDimensions = generatedDimensions;
		this.generatedFilepath = generatedFilepath;
	}
}
