// Stand-in for the outside com.lunaimaging media processors: only the members this application calls.
package com.lunaimaging.util.lasdocbuilder.processors;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.mediacreation.MediaBatchProfileResolution;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes one media file into the files the uploader sends on, written under the base media
 * directory as <resolution directory>/<collection id>/<batch id>/<file name>.
 * This base processor takes the files no other processor takes (audio, video, documents and
 * others): it copies the file into the directory of its format (AUDIO, VIDEO or MISC) and reports
 * it through getMediaDetails only, with no generated results.
 */
public class Processor
{
	protected final Log logger = LogFactory.getLog(getClass());

	/** Extensions (lower case, no dot) of the files this processor takes. */
	protected Vector<String> supportedExtensions = new Vector<String>();

	protected File source;
	protected String baseMediaURL;
	protected String baseMediaDir;
	protected String collectionId;
	protected long batchId;

	protected Map<String, String> mediaDetails = new HashMap<String, String>();
	protected ProcessedMediaResults generatedMediaResults = null;

	/** Sets the file to process and where its files go; called by ProcessingManager. */
	void setUp(File source, String baseMediaURL, String baseMediaDir, String collectionId, long batchId)
	{
		this.source = source;
		this.baseMediaURL = baseMediaURL;
		this.baseMediaDir = baseMediaDir;
		this.collectionId = collectionId;
		this.batchId = batchId;
	}

	public Vector<String> getSupportedExtensions()
	{
		return supportedExtensions;
	}

	/**
	 * Copies the file into the directory of its format. The copy is the media file itself, so
	 * isUploadSource makes no difference here.
	 *
	 * @return true when the files were written
	 */
	public boolean processFile(boolean isUploadSource) throws IOException
	{
		int mediaType = new MediaFileMetadata(source.getPath()).getMediaType();
		int format = ImageFile.FORMAT_MISC;
		if (mediaType == ImageFile.MEDIA_TYPE_AUDIO)
		{
			format = ImageFile.FORMAT_AUDIO;
		}
		else if (mediaType == ImageFile.MEDIA_TYPE_VIDEO)
		{
			format = ImageFile.FORMAT_VIDEO;
		}
		File copy = outputFile(0, format, source.getName());
		FileUtils.copyFile(source, copy);
		setMediaDetails(copy, ImageFile.getMediaTypeToString(mediaType), source.getName(), ImageFile.getFormatTypeToString(format));
		return true;
	}

	/**
	 * @return url3 (the URL of the main generated file, under the base media URL), type (media
	 *         type name), title (the media's name) and format (format name)
	 */
	public Map<String, String> getMediaDetails()
	{
		return mediaDetails;
	}

	/** @return the generated files and source metadata, or null when only getMediaDetails reports */
	public ProcessedMediaResults getGeneratedMediaResults()
	{
		return generatedMediaResults;
	}

	/** @return the file of this name in the directory of the resolution size and format (created if needed) */
	protected File outputFile(int resolutionSize, int format, String filename) throws IOException
	{
		String relativeDir = new MediaBatchProfileResolution(resolutionSize, format).getRelativeDirectoryPath();
		File dir = new File(baseMediaDir, relativeDir + File.separator + collectionId + File.separator + batchId);
		FileUtils.forceMkdir(dir);
		return new File(dir, filename);
	}

	protected void setMediaDetails(File mainFile, String type, String title, String format)
	{
		String relativePath = mainFile.getAbsolutePath().substring(new File(baseMediaDir).getAbsolutePath().length()).replace(File.separatorChar, '/');
		String url = baseMediaURL.endsWith("/") ? baseMediaURL.substring(0, baseMediaURL.length() - 1) : baseMediaURL;
		mediaDetails.put("url3", url + relativePath);
		mediaDetails.put("type", type);
		mediaDetails.put("title", title);
		mediaDetails.put("format", format);
	}
}
