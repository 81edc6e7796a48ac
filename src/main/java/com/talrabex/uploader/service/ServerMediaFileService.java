/*
 * Builds a media file's path from the base directory, a resolution-and-format subdirectory, a
 * collection id, a batch id and a file name, then passes it to checkIfExists(File).
 */
package com.talrabex.uploader.service;

import com.talrabex.uploader.util.MediaFileUtil;

import java.io.File;

public class ServerMediaFileService  {
	
	String baseMediaDir;
    
	public String getBaseMediaDir() {
		return baseMediaDir;
	}

	public void setBaseMediaDir(String baseMediaDir) {
		this.baseMediaDir = baseMediaDir;
	}

	public static final String SEP=System.getProperty("file.separator");

	public boolean checkIfExists(File file) {
		// This returns false for any file, so the five-argument overload also returns false.
		return false;
	}
	
	public boolean checkIfExists(int resolutionSize,String format,String collectionId,int batchId,String fileName) {
		String typePath=MediaFileUtil.getRelativeDirectoryPath(resolutionSize,format);
		String path=baseMediaDir+SEP+typePath+SEP+collectionId+SEP+batchId+SEP+fileName;
		File file = new File(path);
		return checkIfExists(file);
	}
	
}
