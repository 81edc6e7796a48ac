package com.talrabex.uploader.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrabex.uploader.client.UploaderClient;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * The Class MediaBatchServiceImpl.
 */
public class MediaBatchServiceImpl implements MediaBatchService, Serializable{

	/**
	 * Fixed so that serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = -3655252369135383444L;
	
	/**
	 * Root directory for media; it is set only through setBaseMediaDir, which also derives
	 * tempLogDir.
	 */
	String baseMediaDir;
	
	/**
	 * Derived from baseMediaDir plus "/Data/logs/"; null until setBaseMediaDir runs, and then
	 * passed to the client when an import log is fetched.
	 */
	String tempLogDir;

	UploaderClient uploaderClient;

	/**
	 * Media and book batches come from one client call; the final flag is false here and true in
	 * getBookBatches.
	 */
	public List<MediaBatch> getMediaBatches(String collectionId, String authorizationToken) {
		List<MediaBatch> mbs = uploaderClient.requestGetMediaBatches(collectionId, authorizationToken, false);
		return mbs;
	}
	
	public List<MediaBatch> getBookBatches(String collectionId, String authorizationToken) {
		List<MediaBatch> mbs = uploaderClient.requestGetMediaBatches(collectionId, authorizationToken, true);
		return mbs;
	}
	
	public MediaBatch getMediaBatchById(String batchId, String activeCollectionId, String uploadParam) {
		MediaBatch mb = uploaderClient.requestGetMediaBatchById(batchId, activeCollectionId, uploadParam);
		return mb;
	}
	
	public List<InscribeMedia> getMediasByBatch(String mediaBatchId, String collectionId) {
		// The client takes the collection id first, the reverse of this method's parameter order.
		List<InscribeMedia> medias = uploaderClient.requestGetMediasByBatch(collectionId, mediaBatchId);
		return medias;
	}
	
	public List<InscribeMedia> getMediasByFileName(String batchId, String activeCollectionId, String fieldname) {
		List<InscribeMedia> medias = uploaderClient.requestGetMediasByBatch(activeCollectionId, batchId, fieldname);
		return medias;
	}

	public List<InscribeMediaRecord> getMediasByFilenames(String batchId, String activeCollectionId, String fieldname, String filenames){
		List<InscribeMediaRecord> mediaRecords = uploaderClient.requestGetMediasByFilenames(activeCollectionId, batchId, fieldname, filenames);
		return mediaRecords;
	}
	
	public List<InscribeMediaRecord> getRecordsByBatch(String activeMediaBatchId, String currentCollection, String linked_field, int offset, int limit){
		// Differs from getMediaByBatch only in the final flag, false here and true there; offset
		// and limit page the results.
		List<InscribeMediaRecord> records = uploaderClient.requestGetRecordsByBatch(currentCollection, activeMediaBatchId, linked_field, offset, limit, false);
		return records;
	}
	
	public List<InscribeMediaRecord> getMediaByBatch(String activeMediaBatchId, String currentCollection, String linked_field, int offset, int limit){
		List<InscribeMediaRecord> records = uploaderClient.requestGetRecordsByBatch(currentCollection, activeMediaBatchId, linked_field, offset, limit, true);
		return records;
	}
	
	public int getRecordCountByBatchId(String activeMediaBatchId, String currentCollection){
		int n = uploaderClient.requestGetRecordCountByBatchId(activeMediaBatchId, currentCollection);
		return n;
	}
	
	public MediaBatch updateBatchElement(String mediaBatchId, String activeCollectionId, MediaBatchElement mbe, String authToken) {
		MediaBatch mb = uploaderClient.requestUpdateMediaBatchElement(mediaBatchId, activeCollectionId, mbe, authToken);
		return mb;
	}
	
	public List<InscribeMediaRecord> finalizeBatchElement(String mediaBatchId, String activeCollectionId, MediaBatchElement mbe, String authToken, String fldList){
		List<InscribeMediaRecord> imrs = uploaderClient.requestFinalizeMediaBatchElement(mediaBatchId, activeCollectionId, mbe, authToken, fldList);
		return imrs;
	}
	
	/**
	 * The interface names the second parameter authToken, but it reaches the client as a
	 * collection id.
	 */
	public MediaBatch updateMediaBatch(MediaBatch mediaBatch, String collectionId) {
		MediaBatch mb = uploaderClient.requestUpdateMediaBatch(mediaBatch, collectionId);
		return mb;
	}
	
	public boolean saveMediaToEditor(String newBatchId, String activeCollectionId, String currentMediaId, String uploadParam, boolean isMediaAutoIndexingEnabled, int mediaSetOption) {
		// The client takes the auto-indexing flag before uploadParam, the reverse of the order
		// here.
		return uploaderClient.requestSaveMediaToEditor(newBatchId, activeCollectionId, currentMediaId, isMediaAutoIndexingEnabled, uploadParam, mediaSetOption);
	}
	
	public boolean deleteMediaById(String activeCollectionId, String mediaId) {
		return uploaderClient.requestDeleteMediaById(activeCollectionId, mediaId);
	}
	
	public boolean deleteSupplById(String activeCollectionId, String mediaId, String supplFilename) {
		return uploaderClient.requestDeleteSupplById(activeCollectionId, mediaId, supplFilename);
	}
	
	public String createMediaBatch(String uploadParam) {
		String newMediaBatchId = uploaderClient.requestCreateMediaBatch(uploadParam);
		return newMediaBatchId;
	}
	
	
	public String createBookBatch(String uploadParam) {
		String newMediaBatchId = uploaderClient.requestCreateBookBatch(uploadParam);
		return newMediaBatchId;
	}
	
	/**
	 * The parameters are named as an element id and an index, although the interface declares them
	 * as a delete type and a token; they are passed through by position.
	 */
	public boolean deleteMediaBatch(String mediaBatchId, String activeCollectionId, String batchElmId, String batchIndex) {
		return uploaderClient.requestDeleteMediaBatch(mediaBatchId, activeCollectionId, batchElmId, batchIndex);
	}
	
	public boolean deleteMediaBatchElement(String batchId, String batchElmId, String activeCollectionId) {
		// The three-argument form sends a null batch index, so the client applies whatever it does
		// without an index.
		return uploaderClient.requestDeleteMediaBatchElement(batchId, batchElmId, activeCollectionId, null);
	}
	
	public boolean deleteMediaBatchElement(String batchId, String batchElmId, String activeCollectionId, String batchIndex) {
		return uploaderClient.requestDeleteMediaBatchElement(batchId, batchElmId, activeCollectionId, batchIndex);
	}

	public Media addMediaFilesData(String batchId, String activeCollectionId, ImageResFileList imageResFileList, String authToken) {
		Media media = uploaderClient.requestAddMediaFilesData(batchId, activeCollectionId, imageResFileList, authToken);
		return media;
	}
	
	public boolean addMetadata(String batchId, String activeCollectionId, JSONObject mediaRecordMap, String uploadParam) {
		return uploaderClient.requestAddMetadata(batchId, activeCollectionId, mediaRecordMap, uploadParam);
	}

	public JSONObject getMetadata(String activeCollectionId, String mediaId) {
		String jsonString = uploaderClient.requestGetMetadata(activeCollectionId, mediaId);
		// The client's JSON text is parsed with json-lib; a null or malformed string makes the
		// parse fail instead of returning an empty object.
		JSONObject toReturn = JSONObject.fromObject(jsonString);
		return toReturn;
	}
	
	public JSONObject getSupplMetadata(String mediaId, String activeCollectionId, String filename) {
		String jsonString = uploaderClient.requestGetSupplMetadata(mediaId, activeCollectionId, filename);
		JSONObject toReturn = JSONObject.fromObject(jsonString);
		return toReturn;
	}
	
	public boolean changeBatchName(String newBatchName, String activeMediaBatchId, String activeCollectionId) {
		return uploaderClient.requestChangeBatchName(newBatchName, activeMediaBatchId, activeCollectionId);
	}
		
	public JsonObject getRecordById(String lunaCollectionId, String recordId) {
		String jsonString = uploaderClient.requestGetRecordById(lunaCollectionId, recordId);
		// Parsed with Gson; the response must be a JSON object, otherwise getAsJsonObject throws.
		JsonObject toReturn = new JsonParser().parse(jsonString).getAsJsonObject();
		return toReturn;
	}
	
	public boolean deleteRecordById(String lunaCollectionId, String recordId) {
		return uploaderClient.requestDeleteRecordById(lunaCollectionId, recordId);
	}
	
	public int getMediaResultCountByBatchId(String activeMediaBatchId, String currentCollection) {
		return uploaderClient.requestGetMediaResultCountByBatchId(activeMediaBatchId, currentCollection);
	}
	
	/**
	 * Setting the base directory also derives the log directory, for example "/media" gives
	 * "/media/Data/logs/". The slash is added without a check, so a base ending in "/" gives a
	 * doubled slash.
	 */
	public void setBaseMediaDir(String baseMediaDir) {
		this.baseMediaDir = baseMediaDir;
		// mkdirs creates any missing parent directories, and its false return, meaning the
		// directory was not made, is ignored here.
		this.tempLogDir = this.baseMediaDir+"/Data/logs/";
		// If the temporary data import log directory doesn't exist, create it.
		new File(this.tempLogDir).mkdirs();		
	}

	public void setUploaderClient(UploaderClient uploaderClient) {
		this.uploaderClient = uploaderClient;
	}

	public LinkedHashMap<String, String> getFieldList(String collectionId, boolean withIndependentFields){
		LinkedHashMap<String, String> flds = uploaderClient.requestGetFieldList(collectionId, withIndependentFields);
		return flds;
	}

	public String getCollectionName(String collectionId){
		return uploaderClient.requestGetCollectionName(collectionId);
	}

	public String getAllowedFileExtensions(String uploadParam) {
		return uploaderClient.requestAllowedFileExtensions(uploadParam);
	}
	
	public List<FileImportStatus> getImportStatusByFilenames(String currentCollectionId, String currentBatchId){
		List<FileImportStatus> status = uploaderClient.requestFileImportStatus(currentCollectionId, currentBatchId);
		return status;
	}
	
	public String getDataImportLog(String lunaCollectionId, String batchId){
		// The log is fetched into the directory derived in setBaseMediaDir; if that setter never
		// ran, null is passed.
		return uploaderClient.requestDataImportLog(lunaCollectionId, batchId, this.tempLogDir);
	}
	
	public boolean checkDataImportLogExists(String lunaCollectionId, String batchId) {
		return uploaderClient.checkDataImportLogExists(lunaCollectionId, batchId);
	}
	
	public boolean doImageAnalysis(String lunaCollectionId, String mediaMasterId, String activeMediaBatchId, List<String> selectedRegions, String authToken) {
		return uploaderClient.requestImageAnalysis(lunaCollectionId, mediaMasterId, activeMediaBatchId, selectedRegions, authToken);

	}
	
	public List<MediaBatchElement> getSupplByParentId(String parentId, String activeCollectionId, String activeMediaBatchId){
		return uploaderClient.requestGetSupplByParentId(parentId, activeCollectionId, activeMediaBatchId);
	}
	
	public String getSupplDownloadLink(String activeCollectionId, String parentId, String downloadFilename) {
		return uploaderClient.requestSupplDownloadLink(activeCollectionId, parentId, downloadFilename);
	}
}
