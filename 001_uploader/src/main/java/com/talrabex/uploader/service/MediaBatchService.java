package com.talrabex.uploader.service;

import com.google.gson.JsonObject;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.util.LinkedHashMap;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * Batch, media, record and metadata operations for one collection, including separate listings for
 * book batches.
 */
public interface MediaBatchService {

	List<MediaBatch> getMediaBatches(String collectionId, String authorizationToken);
	
	List<MediaBatch> getBookBatches(String collectionId, String authorizationToken);

	/**
	 * The implementation passes the second argument to the client as a collection id, not as a
	 * token.
	 */
	MediaBatch updateMediaBatch(MediaBatch mediaBatch, String authToken);

	MediaBatch updateBatchElement(String mediaBatchId, String collectionId, MediaBatchElement mbe,
			String authToken);
	List<InscribeMediaRecord> finalizeBatchElement(String mediaBatchId, String collectionId, MediaBatchElement mbe,
			String authToken, String fldList);

	MediaBatch getMediaBatchById(String batchId, String activeCollectionId, String uploadParam);

	List<InscribeMedia> getMediasByFileName(String batchId, String activeCollectionId, String fieldname);

	List<InscribeMediaRecord> getMediasByFilenames(String batchId, String activeCollectionId, String fieldname,
			String string);

	List<InscribeMedia> getMediasByBatch(String mediaBatchId, String collectionId);
	
	List<InscribeMediaRecord> getRecordsByBatch(String activeMediaBatchId, String currentCollection, String linked_field, int offset, int limit);
	
	List<InscribeMediaRecord> getMediaByBatch(String activeMediaBatchId, String currentCollection, String linked_field, int offset, int limit);
	
	public int getRecordCountByBatchId(String activeMediaBatchId, String currentCollection);

	boolean saveMediaToEditor(String mediaBatchId, String collectionId, String currentMediaId, String uploadParam,
			boolean isMediaAutoIndexingEnabled, int mediaSetOption);

	/**
	 * In the implementation, the third and fourth arguments are named as an element id and an
	 * index; they are passed on by position.
	 */
	boolean deleteMediaBatch(String batchId, String collectionId, String deleteType, String authToken);

	boolean deleteMediaBatchElement(String mediaBatchId, String batchElmId, String activeCollectionId);

	/**
	 * Adds a batch index to the three-argument form, which sends null in its place.
	 */
	boolean deleteMediaBatchElement(String mediaBatchId, String batchElmId, String activeCollectionId,
			String batchIndex);

	boolean deleteMediaById(String activeCollectionId, String mediaId);
	
	boolean deleteSupplById(String activeCollectionId, String mediaId, String supplFilename);

	/**
	 * Returns the new batch id created from the upload parameter string alone.
	 */
	String createMediaBatch(String uploadParam);

	public String createBookBatch(String uploadParam);
	
	public Media addMediaFilesData(String uploadParam, String activeCollectionId, ImageResFileList imageResFileList, String authToken);

	public boolean addMetadata(String batchId, String activeCollectionId, JSONObject mediaRecordMap,
			String uploadParam);
	
	/**
	 * The JSON text from the client is parsed into an object on the way out.
	 */
	public JSONObject getMetadata(String activeCollectionId, String mediaId);

	public JSONObject getSupplMetadata(String mediaId, String activeCollectionId, String filename);
	
	public boolean changeBatchName(String newBatchName, String activeMediaBatchId, String activeCollectionId);

	/**
	 * Whether fields marked independent are included is left to the client.
	 */
	public LinkedHashMap<String, String> getFieldList(String activeCollectionId, boolean withIndependentFields);

	public JsonObject getRecordById(String lunaCollectionId, String recordId);
	
	public boolean deleteRecordById(String lunaCollectionId, String recordId);
	
	public String getCollectionName(String activeCollectionId);
	
	public int getMediaResultCountByBatchId(String activeMediaBatchId, String currentCollection);
	
	public String getAllowedFileExtensions(String uploadParam);

	public List<FileImportStatus> getImportStatusByFilenames(String currentCollectionId, String currentBatchId);
	
	public String getDataImportLog(String lunaCollectionId, String batchId);
	
	public boolean checkDataImportLogExists(String lunaCollectionId, String batchId);
	
	public boolean doImageAnalysis(String lunaCollectionId, String mediaMasterId, String activeMediaBatchId, List<String> selectedRegions, String authToken);
	
	public List<MediaBatchElement> getSupplByParentId(String parentId, String activeCollectionId, String activeMediaBatchId);

	public String getSupplDownloadLink(String activeCollectionId, String parentId, String downloadFilename);
}
