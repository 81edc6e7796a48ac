package com.talrabex.uploader.service;

import com.google.gson.JsonObject;
import com.lunaimaging.inscribe.domain.BatchRestrictionOptions;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * Backend operations for media batches, elements, records and metadata. objectId is the batch
 * identifier in the element-level calls.
 */
public interface MediaBatchService {
	
	List<MediaBatch> getMediaBatches(String collectionId, String username);
	
	List<MediaBatch> getBookBatches(String collectionId, String username);

    MediaBatch updateMediaBatch(MediaBatch batch, String username);
	
	/**
	 * The processor calls this to add an extracted PDF page or video frame to its batch. The
	 * element id has the form path + ":" + filename.
	 */
	MediaBatch updateBatchElement(String objectId, String collectionId, MediaBatchElement mediaBatchElement, String username);
	
	List<InscribeMediaRecord> finalizeBatchElement(String objectId, String collectionId, MediaBatchElement mediaBatchElement, String action, String username);
	
	MediaBatch getMediaBatchById(String collectionId, String objectId, String username);
	
	List<InscribeMedia> getMediasByFileName(String collectionId, String fileName, String username);
	
	List<InscribeMediaRecord> getMediasByFilenames(String objectId, String collectionId, String fileNames, String username);
		
	List<InscribeMedia> getMediasByBatch(String objectId, String collectionId);
	
	/**
	 * The page and times parameters are passed through to the backend for paging.
	 */
	List<InscribeMediaRecord> getRecordsByBatch(String objectId, String collectionId, String mediaId, int page, int times);
	
	/**
	 * Offset and limit define the slice of records to return.
	 */
	List<InscribeMediaRecord> getMediaByBatch(String objectId, String collectionId, String username, int offset, int limit);
	
	int getRecordCountByBatchId (String collectionId, String batchId);
	
	boolean saveMediaToEditor(String objectId, String collectionId, String username, String filename, boolean newRecord, int referenceImageOption);
	
	boolean deleteMediaBatch(String batchId, String collectionId, String mediaId, String username);
	
	/**
	 * Two overloads exist: this one takes a batch element file name, and the other takes a plain
	 * filename plus the user.
	 */
	boolean deleteMediaBatchElement(String objectId, String collectionId, String batchElemFileName);
	
	boolean deleteMediaBatchElement(String objectId, String collectionId, String filename, String username);
	
	boolean deleteMediaById(String mediaId, String collectionId);
	
	boolean deleteSupplById(String mediaId, String collectionId, String supplId);
	
	String createMediaBatch(String collectionId);
	
	String createBookBatch(String collectionId);
	
	Media addMediaFilesData(String objectId, String collectionId, ImageResFileList imageResFileList, String username);
	
	boolean addMetadata(String objectId, String collectionId, JSONObject metadata, String username);
	
	JSONObject getMetadata(String objectId, String collectionId);

    JSONObject getSupplMetadata(String mediaId, String collectionId, String supplId);
	
	boolean changeBatchName(String objectId, String collectionId, String batchName);

	LinkedHashMap<String, String> getFieldList(String collectionName, boolean includeHiddenFields);

	public JsonObject getRecordById(String recordId, String collectionId);
	
	public boolean deleteRecordById(String recordId, String collectionId);
	
	public String getCollectionName(String collectionId);
	
	public int getMediaResultCountByBatchId(String objectId, String collectionId);
	
	String getAllowedFileExtensions(String valueOf);
	
	List<FileImportStatus> getImportStatusByFilenames(String collectionId, String batchId);
	
	String getDataImportLog(String collectionId, String batchId);
	
	boolean checkDataImportLogExists(String collectionId, String batchId);
	
	boolean doImageAnalysis(String collectionId, String batchId, String username, List<String> fieldNames, String recordId);
	
	List<MediaBatchElement> getSupplByParentId(String parentId, String batchId, String collectionId);
	
	String getSupplDownloadLink(String supplId, String mediaId, String collectionId);
	
	BatchRestrictionOptions getRestriction(long batchId);
	
	/**
	 * options is a long value, while getRestriction takes a numeric batchId and this method takes
	 * batchId as a string.
	 */
	boolean updateRestriction(long options, String batchId, List<String>subBatch, int limit, LocalDateTime date);
	
}
