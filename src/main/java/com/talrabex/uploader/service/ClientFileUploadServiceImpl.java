package com.talrabex.uploader.service;

import com.talrabex.uploader.client.UploaderClient;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Thin delegate to the uploader client; the client must be set before use or every call fails with
 * a NullPointerException.
 */
public class ClientFileUploadServiceImpl implements ClientFileUploadService, Serializable{

	private static final long serialVersionUID = 7903448076124140043L;
	
	UploaderClient uploaderClient;

	public boolean requestFileExistCheck(ImageResFileList imageFileList, String collectionId, int selectedUploadOption) {
		return uploaderClient.requestFileExistCheck(imageFileList, collectionId, selectedUploadOption);
	}

	public boolean doMediaUpload(ImageResFileList imageResFileList, String currentBatchId, String collectionId,
			String uploadParam) {
		return uploaderClient.doMediaUpload(imageResFileList, currentBatchId, collectionId, uploadParam);
	}
	
	public boolean doMediaUpload(ImageResFileList imageResFileList, String currentBatchId, String collectionId,
			String uploadParam, String originalFileName) {
		return uploaderClient.doMediaUpload(imageResFileList, currentBatchId, collectionId, uploadParam, originalFileName);
	}
	
	public int doDataUpload(List<File> filesToUpload, String currentBatchId, String currentCollectionId, String username, boolean isRecordAutoEnabled) {
		// The client takes the auto flag before the username, which is the reverse of this
		// method's parameter order; swapping them here would not compile, but keep the order in
		// mind when editing.
		int recordCount = uploaderClient.doDataUpload(filesToUpload, currentBatchId, currentCollectionId, isRecordAutoEnabled, username);
		return recordCount;
	}
	
	public int doMappingFileUpload(File uploadedDataFile, String currentBatchId, String currentCollectionId, int selectedImportOption, String selectedDelim) {
		int status = uploaderClient.doMappingsUpload(uploadedDataFile, currentBatchId, currentCollectionId, selectedImportOption, selectedDelim);
		return status;
	}
	
	public int doAuthorityUpload(List<File> filesToUpload, String currentBatchId, String currentCollectionId, String username, String authority_type) {
		// The client takes the authority type before the username, which is the reverse of this
		// method's parameter order.
		int recordCount = uploaderClient.doAuthorityUpload(filesToUpload, currentBatchId, currentCollectionId, authority_type, username);
		return recordCount;
	}

	/**
	 * These parameter names are in batch, collection order, while the interface declares
	 * collection, batch; arguments are passed by position, so the caller's second argument reaches
	 * the client second.
	 */
	public boolean requestSaveMediaMappings(Map<String, String> recordToMediaMappings, String currentBatchId, String currentCollectionId, String uploadParam) {
		return uploaderClient.requestSaveMediaMappings(recordToMediaMappings, currentBatchId, currentCollectionId, uploadParam);
	}

	public boolean requestAutoLinking(String currentBatchId, int option, String mappingField, String currentCollectionId) {
		return uploaderClient.requestAutoLinking(currentBatchId, option, mappingField, currentCollectionId);
	}

	public int requestSingleMediaLinking(String filename, String currentBatchId, int option, String mappingField, String currentCollectionId, String uploadParam) {
		return uploaderClient.requestSingleMediaLinking(filename, currentBatchId, option, mappingField, currentCollectionId, uploadParam);
	}
	
	/**
	 * The interface calls the second and third parameters uploadParam and currentCollectionId;
	 * they are passed on by position, whatever their names.
	 */
	public boolean doSupplementalUpload(List<File> filesToUpload, String currentBatchId, String currentCollectionId, String selectedMediaId) {
		return uploaderClient.doSupplementalUpload(filesToUpload, currentBatchId, currentCollectionId, selectedMediaId);
	}

	public void setUploaderClient(UploaderClient uploaderClient) {
		this.uploaderClient = uploaderClient;
	}
	
}
