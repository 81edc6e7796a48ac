/*
 * Declares the upload operations a client performs for a collection. They check whether media
 * files already exist; upload media, data, mapping, authority and supplemental files; save
 * record-to-media mappings; and link media to records, either automatically or one file at a time.
 * Most methods take the batch id as a string, but the existence check takes an int.
 */
package com.talrabex.uploader.service;

import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ClientFileUploadService {

	public boolean requestFileExistCheck(ImageResFileList imageFileList, String collectionId, int batchId);

	public boolean doMediaUpload(ImageResFileList imageResFileList, String collectionId, String batchId,
			String username);

	/**
	 * This overload adds a book name to the media upload.
	 */
	public boolean doMediaUpload(ImageResFileList imageResFileList, String collectionId, String batchId,
			String bookName, String username);

	public int doDataUpload(List<File> filesToUpload, String collectionId, String batchId,
			String username, boolean isRecordAutoEnabled);

	public int doMappingFileUpload(File mappingFile, String collectionId, String batchId,
			int linkOption, String linkField);

	public int doAuthorityUpload(List<File> filesToUpload, String collectionId, String batchId,
			String username, String authorityName);

	public boolean requestSaveMediaMappings(Map<String, String> recordToMediaMappings, String collectionId,
			String batchId, String username);

	/**
	 * The option value and the link field are passed through without checks; their meaning is
	 * defined by the client.
	 */
	public boolean requestAutoLinking(String collectionId, int autoLinkOption, String autoLinkField, String batchId);
	
	/**
	 * Links a single file by name and returns an int, whereas the batch-wide auto-linking returns
	 * a boolean.
	 */
	public int requestSingleMediaLinking(String filename, String collectionId, int linkOption, String linkField, String batchId, String username);

	public boolean doSupplementalUpload(List<File> supplFileList, String collectionId, String srcMediaId, String username);
}
