/*
 * Implements the upload service as a thin layer over UploaderClient. Each method forwards its
 * arguments to the matching client call and returns that call's result unchanged. The client
 * arrives through the setter at the end of the class and has to be set before any upload call,
 * since nothing here checks it for null. Some client calls take their arguments in a different
 * order or under a different name, so the forwarding lines hold the parameter mapping.
 */
package com.talrabex.uploader.service;

import com.talrabex.uploader.client.UploaderClient;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ClientFileUploadServiceImpl implements ClientFileUploadService, Serializable{

	private static final long serialVersionUID = 7903448076124140043L;
	
	/**
	 * The field is not transient, so it is serialized together with this service.
	 */
	UploaderClient uploaderClient;

	/**
	 * The batch id stays an int and goes to the client as an int, unlike the string batch ids of
	 * the other methods.
	 */
	public boolean requestFileExistCheck(ImageResFileList imageFileList, String collectionId, int batchId) {
		return uploaderClient.requestFileExistCheck(imageFileList, collectionId, batchId);
	}

	public boolean doMediaUpload(ImageResFileList imageResFileList, String collectionId, String batchId,
			String username) {
		return uploaderClient.doMediaUpload(imageResFileList, collectionId, batchId, username);
	}
	
	public boolean doMediaUpload(ImageResFileList imageResFileList, String collectionId, String batchId,
			String bookName, String username) {
		return uploaderClient.doMediaUpload(imageResFileList, collectionId, batchId, bookName, username);
	}
	
	public int doDataUpload(List<File> filesToUpload, String collectionId, String batchId, String username, boolean isRecordAutoEnabled) {
		// The client takes the record-auto flag before the username, so the last two arguments
		// swap places on the way through.
		return uploaderClient.doDataUpload(filesToUpload, collectionId, batchId, isRecordAutoEnabled, username);
	}
	
	public int doMappingFileUpload(File mappingFile, String collectionId, String batchId, int linkOption, String linkField) {
		// Forwards to the client's mappings upload, with the link option and link field passed
		// through unchanged.
		return uploaderClient.doMappingsUpload(mappingFile, collectionId, batchId, linkOption, linkField);
	}
	
	public int doAuthorityUpload(List<File> filesToUpload, String collectionId, String batchId, String username, String authorityName) {
		// The client takes the authority name before the username, which is the reverse of this
		// method's parameter order.
		return uploaderClient.doAuthorityUpload(filesToUpload, collectionId, batchId, authorityName, username);
	}

	public boolean requestSaveMediaMappings(Map<String, String> recordToMediaMappings, String collectionId, String batchId, String username) {
		return uploaderClient.requestSaveMediaMappings(recordToMediaMappings, collectionId, batchId, username);
	}

	public boolean requestAutoLinking(String collectionId, int autoLinkOption, String autoLinkField, String batchId) {
		return uploaderClient.requestAutoLinking(collectionId, autoLinkOption, autoLinkField, batchId);
	}

	public int requestSingleMediaLinking(String filename, String collectionId, int linkOption, String linkField, String batchId, String username) {
		return uploaderClient.requestSingleMediaLinking(filename, collectionId, linkOption, linkField, batchId, username);
	}
	
	public boolean doSupplementalUpload(List<File> supplFileList, String collectionId, String srcMediaId, String username) {
		return uploaderClient.doSupplementalUpload(supplFileList, collectionId, srcMediaId, username);
	}

	public void setUploaderClient(UploaderClient uploaderClient) {
		this.uploaderClient = uploaderClient;
	}
	
}
