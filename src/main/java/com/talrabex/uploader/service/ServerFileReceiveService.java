/*
 * Performs local file-system actions: deleting a file or a directory with its direct entries,
 * renaming a path, and checking whether a name exists under the output directory. Only exists
 * reads outputDirectoryPath, so it must be set first; removeFile and renameFile take full paths
 * and log each outcome at info level.
 */
package com.talrabex.uploader.service;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerFileReceiveService {
	
	  protected final Log logger = LogFactory.getLog(getClass());

	  protected String outputDirectoryPath = null;
	  
	  public String getOutputDirectoryPath() {
		    return outputDirectoryPath;
		  }

		  public void setOutputDirectoryPath(String path) {
		    outputDirectoryPath = path;
		  }
		  

	  /**
	   * Does nothing by default; subclasses may override it.
	   * @throws Exception
	   */
	  public void finalizeIndexes() throws Exception {   }
	  

		public boolean removeFile(String path) throws Exception {
			boolean removed = false;
			// A null path returns false without logging.
			if (path == null) { return removed; }
			File file = new File(path);
			boolean fileExists = false;
			if (file != null) {
				fileExists = file.exists();
				// File.delete only removes an empty directory, so the entries are deleted first;
				// only one level is cleared, so a non-empty subdirectory makes the final delete
				// return false.
				if (file.isDirectory()) {
					String[] fileList = file.list();
					if (fileList != null) {
						for (int i=0; i<fileList.length; i++) {
							if (fileList[i] != null) {
								File f = new File(path + System.getProperty("file.separator") + fileList[i]);
								boolean fileRemoved = false;
								if (f != null) {
									fileRemoved = f.delete();
								}
							}
						}
					}
				}
				if (fileExists) {
					removed = file.delete();
				}
			}
			if (!fileExists) {
				logger.info("did not remove "+path+" (does not exist)");
			} else {
				if (removed) {
					logger.info("removed "+path);
				} else {
					logger.info("could not remove "+path);
				}
			}
			return removed;
		}
		
		
	 

	  public boolean renameFile(String fromPath, String toPath)
			  		throws Exception {
		  	boolean renamed = false;
		    File dir = new File(fromPath);
			// File.renameTo reports failure by returning false, so the boolean is the only signal.
			renamed = dir.renameTo(new File(toPath));
			if (renamed) {
				logger.info("renamed " + fromPath + " to " + toPath);
			} else {
				logger.info("could not rename " + fromPath + " to " + toPath);
			}
			return renamed;
		  }

	  public String getCommand() {
		return null;
	}

	public void setCommand(String command) {
	} 

	  public boolean exists(String filename) {
			boolean exists = false;
			if (filename != null) {
				// The name is joined to outputDirectoryPath with the platform separator, e.g.
				// "/out" and "a.txt" give "/out/a.txt" on Unix.
				String path = outputDirectoryPath + System.getProperty("file.separator") + filename;
				File f = new File(path);
				exists = f.exists();
			}
			return exists;
		}

}
