package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.client.media.MediaFileMetadata;

import java.util.List;

/**
 * What processing one media item produced: its resolutions, indexed by resolution size (entries
 * may be null), the metadata of its source, and for a book the paths of the book's own files.
 */
public class ProcessedMediaResults
{
	protected MediaFileMetadata sourceMediaItem;
	/**
	 * Indexed by resolution size, so a size that was not generated leaves a null slot.
	 */
	protected ProcessedMediaResolutionResults[] generatedResolutions;
	protected List<String> internalMediaFilePaths;

	/**
	 * The array and list are kept by reference, so later changes by the caller show through the
	 * getters.
	 */
	public ProcessedMediaResults(MediaFileMetadata sourceMediaItem, ProcessedMediaResolutionResults[] generatedResolutions, List<String> internalMediaFilePaths)
	{
		this.sourceMediaItem = sourceMediaItem;
		this.generatedResolutions = generatedResolutions;
		this.internalMediaFilePaths = internalMediaFilePaths;
	}

	public MediaFileMetadata getSourceMediaItem()
	{
		return sourceMediaItem;
	}

	public ProcessedMediaResolutionResults[] getGeneratedResolutions()
	{
		return generatedResolutions;
	}

	/** @return the paths of the files inside a book, in page order; null for other media */
	public List<String> getInternalMediaFilePaths()
	{
		return internalMediaFilePaths;
	}
}
