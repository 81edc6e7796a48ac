/*
 * Declares the backend operations the uploader relies on for media batches: creating, listing,
 * renaming and deleting batches, adding and finalizing batch elements, querying media and records,
 * and reading or attaching metadata. Most methods are scoped by a collection id plus a batch id,
 * and many also carry the acting username. Results come back as domain objects, JSON objects from
 * two different libraries, booleans or counts.
 */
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
 * Backend operations for media batches, elements, records and metadata.
 */
public interface MediaBatchService {
	
	List<MediaBatch> getMediaBatches(String collectionId, String username);
	
	/**
	 * Takes the same parameters as getMediaBatches, but lists book batches; createBookBatch is the
	 * matching creator.
	 */
	List<MediaBatch> getBookBatches(String collectionId, String username);

    MediaBatch updateMediaBatch(MediaBatch mediaBatch, String collectionId);
	
	/**
	 * The processor calls this to add an extracted PDF page or video frame to its batch.
	 */
	MediaBatch updateBatchElement(String batchId, String collectionId, MediaBatchElement mediaBatchElement, String username);
	
	/**
	 * Unlike updateBatchElement, this returns records rather than the batch, shaped by the
	 * fieldList string.
	 */
	List<InscribeMediaRecord> finalizeBatchElement(String batchId, String collectionId, MediaBatchElement mediaBatchElement, String username, String fieldList);
	
	MediaBatch getMediaBatchById(String mediaBatchId, String collectionId, String username);
	
	List<InscribeMedia> getMediasByFileName(String mediaBatchId, String collectionId, String mediaFileName);
	
	/**
	 * Takes every file name in one nameList string, where getMediasByFileName takes a single name
	 * and returns media rather than records.
	 */
	List<InscribeMediaRecord> getMediasByFilenames(String mediaBatchId, String collectionId, String nameList, String fieldList);
		
	List<InscribeMedia> getMediasByBatch(String mediaBatchId, String collectionId);
	
	/**
	 * The offset and size parameters are passed through to the backend for paging.
	 */
	List<InscribeMediaRecord> getRecordsByBatch(String mediaBatchId, String collectionId, String fieldList, int offset, int size);
	
	/**
	 * Offset and size define the slice of records to return.
	 */
	List<InscribeMediaRecord> getMediaByBatch(String mediaBatchId, String collectionId, String fieldList, int offset, int size);
	
	/**
	 * A record count by batch; getMediaResultCountByBatchId is a separate count over media results
	 * with the same arguments.
	 */
	int getRecordCountByBatchId (String mediaBatchId, String collectionId);
	
	boolean saveMediaToEditor(String mediaBatchId, String collectionId, String currentMediaId, String username, boolean isMediaAutoEnabled, int referenceImageOption);
	
	boolean deleteMediaBatch(String mediaBatchId, String collectionId, String entityName, String deleteTarget);
	
	/**
	 * Two overloads exist: this one deletes the element with no user, and the other passes the
	 * user on.
	 */
	boolean deleteMediaBatchElement(String mediaBatchId, String batchElementId, String lunaCollectionId);
	
	boolean deleteMediaBatchElement(String mediaBatchId, String batchElementId, String lunaCollectionId, String username);
	
	boolean deleteMediaById(String collectionId, String mediaId);
	
	boolean deleteSupplById(String collectionId, String mediaId, String supplId);
	
	String createMediaBatch(String collectionId);
	
	String createBookBatch(String collectionId);
	
	Media addMediaFilesData(String mediaBatchId, String collectionId, ImageResFileList imageResFileList, String username);
	
	/**
	 * Metadata here and in the two getters uses the net.sf.json JSONObject, while getRecordById
	 * uses the Gson JsonObject.
	 */
	boolean addMetadata(String mediaId, String collectionId, JSONObject uploadResponseJson, String username);
	
	JSONObject getMetadata(String mediaId, String collectionId);

    JSONObject getSupplMetadata(String mediaId, String collectionId, String supplFileName);
	
	boolean changeBatchName(String newBatchName, String collectionId, String batchId);

	/**
	 * The LinkedHashMap return type keeps entries in insertion order, and the flag chooses whether
	 * independent fields are included.
	 */
	LinkedHashMap<String, String> getFieldList(String collectionId, boolean includeIndependentFields);

	public JsonObject getRecordById(String collectionId, String recordId);
	
	public boolean deleteRecordById(String collectionId, String recordId);
	
	public String getCollectionName(String collectionId);
	
	public int getMediaResultCountByBatchId(String mediaBatchId, String collectionId);
	
	/**
	 * One of the few methods scoped by username alone, with no collection or batch id.
	 */
	String getAllowedFileExtensions(String username);
	
	/**
	 * Filters import status by batch and a nameList string, with no collection id.
	 */
	List<FileImportStatus> getImportStatusByFilenames(String mediaBatchId, String nameList);
	
	String getDataImportLog(String collectionId, String batchId);
	
	boolean checkDataImportLogExists(String collectionId, String batchId);
	
	/**
	 * The analysis options are passed as a list of strings for one media item in a batch.
	 */
	boolean doImageAnalysis(String collectionId, String batchId, String mediaId, List<String> options, String username);
	
	List<MediaBatchElement> getSupplByParentId(String mediaBatchId, String collectionId, String batchElementId);
	
	String getSupplDownloadLink(String collectionId, String mediaId, String supplId);
	
	/**
	 * Batch ids are a long here and in updateRestriction, but a String everywhere else in this
	 * interface.
	 */
	BatchRestrictionOptions getRestriction(long batchId);
	
	/**
	 * Sets a batch restriction from a filter, a permitted user list, a restriction type code and a
	 * LocalDateTime for when it runs.
	 */
	boolean updateRestriction(long batchId, String filter, List<String> permittedUserList, int restrictionType, LocalDateTime runAt);
	
}
