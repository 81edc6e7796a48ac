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
	 * Handles one uploaded file for a batch; image analysis runs only when requested. Results come
	 * back as a map keyed by name.
	 */
	public Map<String, Object> processFile(File uploaded_file, String batch_id, boolean runImageAnalysis, String authToken);

	public Map<String, Object> processBook(File uploaded_file, String bookBatchId, String authToken);
	
	public List<Collection> getCollectionList();
	
	public Collection getCollectionById(String id);
}
