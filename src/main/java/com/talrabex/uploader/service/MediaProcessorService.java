package com.talrabex.uploader.service;

import com.lunaimaging.inscribe.domain.Collection;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The Interface MediaProcessorService.
 */
public interface MediaProcessorService {
	
	/**
	 * Handles one uploaded file for a batch of a collection. Results come back as a map keyed by
	 * name.
	 */
	public Map<String, Object> processFile(File uploadedFile, String batchIdStr, boolean isUploadSource, String collectionId);

	public Map<String, Object> processBook(File bookFolder, String batchId, String collectionId);
	
	public List<Collection> getCollectionList();
	
	public Collection getCollectionById(String id);
}
