/*
 * Forwards media-batch, record, metadata, restriction and import-log operations to an injected
 * UploaderClient, doing local work in only a few places. Most methods pass their arguments
 * straight through, sometimes reordering them or fixing a boolean flag that picks between two
 * variants of one client request. The metadata and record getters parse the client's string reply
 * into a JSON object, using json-lib for metadata and Gson for records. setBaseMediaDir derives
 * and creates tempLogDir, which getDataImportLog later hands to the client. Both setters must run
 * before use, because the no-arg constructor leaves every field null.
 */
package com.talrabex.uploader.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrabex.uploader.client.UploaderClient;
import com.lunaimaging.inscribe.domain.BatchRestrictionOptions;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.File;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * Implementation of the MediaBatchService.  Delegates each call to the uploaderClient.
 */
public class MediaBatchServiceImpl implements MediaBatchService, Serializable{

	/**
	 * Fixed serial version, so serialized instances stay compatible while this value is unchanged.
	 */
	private static final long serialVersionUID = -3655252369135383444L;
	/**
	 * Both are set only through setBaseMediaDir, and tempLogDir stays null until then.
	 */
	String baseMediaDir, tempLogDir;
	/**
	 * Set through setUploaderClient; every service method dereferences it, so any call made before
	 * injection throws NullPointerException.
	 */
	UploaderClient uploaderClient;
	
	
	/**
	 * Bean-style constructor: the collaborators and directories are supplied afterwards by the
	 * setters.
	 */
	public MediaBatchServiceImpl(){
	}
	
	@Override
	public List<MediaBatch> getMediaBatches(String collectionId, String username) {
		// Identical to getBookBatches except for the false flag, which is the only thing
		// distinguishing the two methods.
		return uploaderClient.requestGetMediaBatches(collectionId, username, false);
	}

	@Override
	public List<MediaBatch> getBookBatches(String collectionId, String username) {
		return uploaderClient.requestGetMediaBatches(collectionId, username, true);
	}
	
	@Override
	public MediaBatch getMediaBatchById(String mediaBatchId, String collectionId, String username) {
	
		return uploaderClient.requestGetMediaBatchById(mediaBatchId, collectionId, username);
		
	}
	
	
	@Override
	public List<InscribeMedia> getMediasByBatch(String mediaBatchId , String collectionId){
		// The interface takes the batch id first, but the client expects the collection id first,
		// so the arguments are swapped here.
		return uploaderClient.requestGetMediasByBatch(collectionId, mediaBatchId);
	}
	
	@Override
	public List<InscribeMedia> getMediasByFileName(String mediaBatchId, String collectionId, String mediaFileName){
		// Same client request as getMediasByBatch, overloaded with the file name as a third
		// argument.
		return uploaderClient.requestGetMediasByBatch(collectionId, mediaBatchId, mediaFileName);
	}
	
	@Override
	public List<InscribeMediaRecord> getMediasByFilenames(String mediaBatchId, String collectionId,String nameList, String fieldList) {
		return uploaderClient.requestGetMediasByFilenames(collectionId, mediaBatchId, nameList, fieldList);
	}

	@Override
	public List<InscribeMediaRecord> getRecordsByBatch(String mediaBatchId, String collectionId, String fieldList, int offset, int size){
		// Shares one client request with getMediaByBatch, and only the trailing flag differs
		// (false here, true there); offset and size pass through unchanged for paging.
		return uploaderClient.requestGetRecordsByBatch(collectionId, mediaBatchId, fieldList, offset, size, false);
	}
	
	@Override
	public List<InscribeMediaRecord> getMediaByBatch(String mediaBatchId, String collectionId, String fieldList, int offset, int size){
		return uploaderClient.requestGetRecordsByBatch(collectionId, mediaBatchId, fieldList, offset, size, true);
	}
	
	@Override
	public int getRecordCountByBatchId(String mediaBatchId, String collectionId) {
		// Unlike getMediasByBatch, the batch id stays first here, so take care with argument order
		// when editing.
		return uploaderClient.requestGetRecordCountByBatchId(mediaBatchId, collectionId);
	}
	
	@Override
	public MediaBatch updateBatchElement(String batchId, String collectionId,
			MediaBatchElement mediaBatchElement, String username) {
		return uploaderClient.requestUpdateMediaBatchElement(batchId, collectionId, mediaBatchElement, username);
	}
	
	@Override
	public List<InscribeMediaRecord> finalizeBatchElement(String batchId, String collectionId, MediaBatchElement mediaBatchElement, String username, String fieldList){
		return uploaderClient.requestFinalizeMediaBatchElement(batchId, collectionId, mediaBatchElement, username, fieldList);
	}
	
	@Override
	public MediaBatch updateMediaBatch(MediaBatch mediaBatch, String collectionId) {
			return uploaderClient.requestUpdateMediaBatch(mediaBatch, collectionId);
	}
	
	
	@Override
	public boolean saveMediaToEditor(String mediaBatchId, String collectionId,
			String currentMediaId,String username,
			boolean isMediaAutoEnabled, int referenceImageOption){
		
		// The client takes isMediaAutoEnabled before username, the reverse of this method's
		// parameter order.
		return uploaderClient.requestSaveMediaToEditor(mediaBatchId, collectionId, currentMediaId, isMediaAutoEnabled, username, referenceImageOption);
		
	}
	
	@Override
	public boolean deleteMediaById(String collectionId, String mediaId){
		return uploaderClient.requestDeleteMediaById(collectionId, mediaId);
	}
	
	@Override
	public boolean deleteSupplById(String collectionId, String mediaId, String supplId){
		return uploaderClient.requestDeleteSupplById(collectionId, mediaId, supplId);
	}
	
	@Override
	public String createMediaBatch(String collectionId){
		return uploaderClient.requestCreateMediaBatch(collectionId);
	}
	
	@Override
	public String createBookBatch(String collectionId){
		return uploaderClient.requestCreateBookBatch(collectionId);
	}
	
	@Override
	public boolean deleteMediaBatch(String mediaBatchId, String collectionId, String entityName, String deleteTarget){
		return uploaderClient.requestDeleteMediaBatch(mediaBatchId, collectionId, entityName, deleteTarget);
	}

	
	@Override
	public boolean deleteMediaBatchElement(String mediaBatchId, String batchElementId, String lunaCollectionId){
		// This overload sends a null username, leaving the username-aware variant below as the
		// only way to pass one.
		return uploaderClient.requestDeleteMediaBatchElement(mediaBatchId, batchElementId, lunaCollectionId, null);
	}
	
	@Override
	public boolean deleteMediaBatchElement(String mediaBatchId, String batchElementId, String lunaCollectionId, String username){
		return uploaderClient.requestDeleteMediaBatchElement(mediaBatchId, batchElementId, lunaCollectionId, username);
	}
	
	@Override
	public Media addMediaFilesData(String mediaBatchId, String collectionId, ImageResFileList imageResFileList, String username){
		return uploaderClient.requestAddMediaFilesData(mediaBatchId, collectionId, imageResFileList, username);
	}
	
	@Override
	public boolean addMetadata(String mediaId, String collectionId, JSONObject uploadResponseJson, String username){
		return uploaderClient.requestAddMetadata(mediaId, collectionId, uploadResponseJson, username);
	}
	
	@Override
	public JSONObject getMetadata(String mediaId, String collectionId){
		//make a request using the uploaderClient
		String jsonString = uploaderClient.requestGetMetadata(mediaId, collectionId);
		// Parses the client's raw string into a json-lib JSONObject, a different type from the
		// Gson JsonObject returned by getRecordById.
		return JSONObject.fromObject(jsonString);
	}
	
	
	@Override
	public JSONObject getSupplMetadata(String mediaId, String collectionId, String supplFileName){
		//make a request using the uploaderClient
		String jsonString = uploaderClient.requestGetSupplMetadata(mediaId, collectionId, supplFileName);
		// Same parsing as getMetadata, applied to one supplementary file's metadata picked by file
		// name.
		return JSONObject.fromObject(jsonString);
	}

	
	
	@Override
	public boolean changeBatchName(String newBatchName, String collectionId, String batchId){
		return uploaderClient.requestChangeBatchName(newBatchName, collectionId, batchId);
		
	}
	
	@Override
	public JsonObject getRecordById(String collectionId, String recordId){
		//make a request using the uploaderClient
		String jsonString = uploaderClient.requestGetRecordById(collectionId, recordId);

		// Gson parses the reply, and getAsJsonObject throws IllegalStateException when the
		// top-level JSON value is not an object.
		return new JsonParser().parse(jsonString).getAsJsonObject();
	}
	
	@Override
	public boolean deleteRecordById(String collectionId, String recordId){
		return uploaderClient.requestDeleteRecordById(collectionId, recordId);
	}
	

	@Override
	public int getMediaResultCountByBatchId(String mediaBatchId, String collectionId){
		return uploaderClient.requestGetMediaResultCountByBatchId(mediaBatchId, collectionId);
	}
	
	/**
	 * Also fixes the local log directory, so it must be called before getDataImportLog.
	 */
	public void setBaseMediaDir(String baseMediaDir){
		this.baseMediaDir = baseMediaDir;
		
		//create the dir to hold the logs that get fetched
		tempLogDir = this.baseMediaDir+"/Data/logs/";
		// mkdirs creates any missing parent directories and leaves an existing directory as it is.
		new File(tempLogDir).mkdirs();
		
		
	}

	public void setUploaderClient(UploaderClient uploaderClient){
		this.uploaderClient = uploaderClient;
	}

	@Override
	public LinkedHashMap<String, String> getFieldList(String collectionId, boolean includeIndependentFields) {
		// The flag is forwarded unchanged; the returned map keeps the insertion order produced by
		// the client.
		return uploaderClient.requestGetFieldList(collectionId, includeIndependentFields);
	}

	@Override
	public String getCollectionName(String collectionId){
		return uploaderClient.requestGetCollectionName(collectionId);
	}

	@Override
	public String getAllowedFileExtensions(String username) {
		return uploaderClient.requestAllowedFileExtensions(username);
	}

	@Override
	public List<FileImportStatus> getImportStatusByFilenames(String mediaBatchId, String nameList) {

        // Only the batch id and name list are sent; no collection id is involved in this lookup.
        return uploaderClient.requestFileImportStatus(mediaBatchId, nameList);

	}

	@Override
	public String getDataImportLog(String collectionId, String batchId) {
		// tempLogDir is passed as the local destination, so it is null here if setBaseMediaDir was
		// never called.
		return uploaderClient.requestDataImportLog(collectionId, batchId, tempLogDir);
	}
	
	@Override
	public boolean checkDataImportLogExists(String collectionId, String batchId) {
		// The existence check takes no local directory, unlike getDataImportLog.
		return uploaderClient.checkDataImportLogExists(collectionId, batchId);
	}
	
	@Override
	public boolean doImageAnalysis(String collectionId, String batchId, String mediaId, List<String> options, String username) {
		// The options list is passed unchanged along with the username.
		return uploaderClient.requestImageAnalysis(collectionId, batchId, mediaId, options, username);
	}

	@Override
	public List<MediaBatchElement> getSupplByParentId(String mediaBatchId, String collectionId, String batchElementId) {
		// Argument order matches this method's own order, with the batch id first.
		return uploaderClient.requestGetSupplByParentId(mediaBatchId, collectionId, batchElementId);
	}
	
	@Override
	public String getSupplDownloadLink(String collectionId, String mediaId, String supplId) {
		// Returns the client's string as is, without any parsing or checking.
		return uploaderClient.requestSupplDownloadLink(collectionId, mediaId, supplId);
	}

    /**
     * Update the restriction stored against the original batch
     *
     * @param batchId           the original batch the restriction applies to
     * @param filter            the filter for the restriction
     * @param permittedUserList the list of users permitted access
     * @param restrictionType   restriction type switch
     * @param runAt             when to carry out the update
     * @return boolean update successfully scheduled
     */
    @Override
    public boolean updateRestriction(long batchId, String filter, List<String> permittedUserList, int restrictionType, LocalDateTime runAt) {

        // Packs the separate arguments into one options object, so the client needs only a single
        // parameter.
        BatchRestrictionOptions options = new BatchRestrictionOptions();

        options.setBatchId(batchId);
        // The filter parameter is stored as the restriction's query.
        options.setQuery(filter);
        options.setPermittedUserList(permittedUserList);
        options.setRestrictionType(restrictionType);
        // runAt is stored as is; the client call only reports whether the update was scheduled.
        options.setRunAt(runAt);

        return uploaderClient.requestUpdateRestriction(options);
    }

    /**
     * Returns a BatchRestrictionOptions object with the current values in it.
     */
    @Override
    public BatchRestrictionOptions getRestriction(long batchId){

        // Returns the client's options object directly, without any conversion.
        return uploaderClient.requestGetRestriction(batchId);

    }
}
