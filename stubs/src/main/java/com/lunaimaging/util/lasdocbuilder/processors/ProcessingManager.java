// Stand-in for the outside com.lunaimaging media processors: only the members this application calls.
package com.lunaimaging.util.lasdocbuilder.processors;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Chooses the processor of a media file or book folder, for the media of one collection.
 */
public class ProcessingManager
{
	protected String baseMediaURL;
	protected String baseMediaDir;
	protected String collectionId;

	/**
	 * @param baseMediaURL the URL under which the base media directory is reached
	 * @param baseMediaDir the directory the generated files are written under
	 */
	public ProcessingManager(String baseMediaURL, String baseMediaDir, String collectionId)
	{
		this.baseMediaURL = baseMediaURL;
		this.baseMediaDir = baseMediaDir;
		this.collectionId = collectionId;
	}

	/**
	 * @return the processor for the file's extension (JPEG 2000, other images, PDF, video), or the
	 *         base processor, which copies the file
	 */
	public Processor getProcessor(File file, long batchId)
	{
		String ext = FilenameUtils.getExtension(file.getName()).toLowerCase();
		Processor processor = new Processor();
		for (Processor candidate : new Processor[] { new Jp2Processor(), new ImageProcessor(), new PDFProcessor(), new VideoProcessor() })
		{
			if (candidate.getSupportedExtensions().contains(ext))
			{
				processor = candidate;
				break;
			}
		}
		processor.setUp(file, baseMediaURL, baseMediaDir, collectionId, batchId);
		return processor;
	}

	/**
	 * @param isBook whether the path is a book folder (processed by BookProcessor) or a file
	 */
	public Processor getProcessor(String path, boolean isBook, long batchId)
	{
		if (!isBook)
		{
			return getProcessor(new File(path), batchId);
		}
		Processor processor = new BookProcessor();
		processor.setUp(new File(path), baseMediaURL, baseMediaDir, collectionId, batchId);
		return processor;
	}
}
