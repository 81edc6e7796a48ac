package com.talrabex.uploader.service;

import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Upload operations for media, data, mapping, authority and supplemental files, each tied to a
 * batch and a collection.
 */
public interface ClientFileUploadService {

	public boolean requestFileExistCheck(ImageResFileList imageFileList, String collectionId, int selectedUploadOption);

	public boolean doMediaUpload(ImageResFileList imageResFileList, String currentBatchId, String collectionId,
			String uploadParam);

	public boolean doMediaUpload(ImageResFileList imageResFileList, String currentBatchId, String collectionId,
			String uploadParam, String originalFileName);

	public int doDataUpload(List<File> filesToUpload, String currentBatchId, String currentCollectionId,
			String username, boolean isRecordAutoEnabled);

	public int doMappingFileUpload(File uploadedDataFile, String currentBatchId, String currentCollectionId,
			int selectedImportOption, String selectedDelim);

	public int doAuthorityUpload(List<File> filesToUpload, String currentBatchId, String currentCollectionId,
			String username, String authority_type);

	public boolean requestSaveMediaMappings(Map<String, String> recordToMediaMappings, String currentCollectionId,
			String currentBatchId, String uploadParam);

	/**
	 * The option value and the mapping field are passed through without checks; their meaning is
	 * defined by the client.
	 */
	public boolean requestAutoLinking(String currentBatchId, int option, String mappingField, String currentCollectionId);
	
	public int requestSingleMediaLinking(String filename, String currentBatchId, int option, String mappingField, String currentCollectionId, String uploadParam);

	public boolean doSupplementalUpload(List<File> mediaFileList, String uploadParam, String currentCollectionId, String selectedMediaId);
}
