/*
 * Processes one queued upload file on a worker thread, choosing by its settings and extension
 * between an authority data upload, a supplemental metadata upload, a record metadata upload and
 * media processing. For media, it finds the file's batch element, turns the file or book directory
 * into derivative files, deletes the source, uploads the derivatives, deletes their local copies,
 * stores the media file data and then updates the element's status. When media was stored it saves
 * it to the editor, adds metadata, links records, finalizes the element and can request image
 * analysis. The services come from a Spring context loaded once per class and shared by every
 * instance and thread. One of the init overloads, or the setters, must be called before run, since
 * the fields they set decide the branch taken.
 */
package com.talrabex.uploader.processor;

import com.talrabex.insight.server.SimpleDate;
import com.talrabex.uploader.service.ClientFileUploadService;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.service.MediaProcessorService;
import com.talrabex.uploader.util.MediaBatchUtil;
import com.lunaimaging.inscribe.domain.ImageResFile;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Processes a single queued file.
 * 
 * File might be: media, record metadata, authority data or supplemental metadata
 *
 */
public class MediaProcessorRunner extends Observable implements Runnable, Serializable  {

	private static final long serialVersionUID = -6112046596677302347L;

	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Per-job settings filled by init or setters; run reads them and never resets them, so reusing
	 * an instance keeps any value a later init overload does not assign.
	 */
	protected String batchId = null;
	protected String collectionId = null;
	protected File fileInQueue = null;
	protected String tempDirPath = null;
	protected String mappingRecordId = null;

	/**
	 * Passed unchanged to requestSingleMediaLinking; auto linking is only tried when autoLinkField
	 * is not blank.
	 */
	protected int autoLinkOption = 0;
	protected String autoLinkField = "";

	/**
	 * Passed to processFile for single-file media.
	 */
	protected boolean isUploadSource = false;
	/**
	 * isRecordAutoEnabled goes to doDataUpload and isMediaAutoEnabled to saveMediaToEditor.
	 */
	protected boolean isRecordAutoEnabled = false;
	protected boolean isMediaAutoEnabled = false;
	
	protected String username = null;
	protected String userId = null;
	/**
	 * When non-null and the file is csv, xls or xml, run takes the authority branch; other
	 * extensions fall through to the later checks.
	 */
	protected String authorityName = null;
	
	/**
	 * When true and the queued file is a directory, the directory is processed as a whole book,
	 * its element is looked up by fileName, and older book elements and some derivative entries
	 * are dropped.
	 */
	protected boolean isBookMedia = false;
	protected String fileName = null;
	/**
	 * Created on first need and filled after finalizing with the element's source file name, the
	 * first returned record and the batch id; the copy constructor shares the same map reference.
	 */
	protected Map<String, Object> processingInfo = null;
	/**
	 * Passed to finalizeBatchElement; it must be set before run to take effect.
	 */
	protected String displayFieldList = null;
    
	/**
	 * Passed to saveMediaToEditor.
	 */
	protected int referenceImageOption = 0;

	/**
	 * Each flag that is true adds its option name to the image analysis request; with all three
	 * false no analysis is requested.
	 */
	protected boolean labelDetectionEnabled = false;
	protected boolean textDetectionEnabled = false;
	protected boolean landmarkDetectionEnabled = false;
	
    /**
     * When non-null, and the authority branch does not match, the file goes to the supplemental
     * upload for this source media.
     */
    protected String srcMediaId = null;
 	/**
 	 * When true, every element of the batch is checked for removal before a book upload instead of
 	 * only the elements found for fileName.
 	 */
 	protected boolean singleBookUpload=false;
	

	
	public static final int LINKING_OPTION_UNLINKED_MEDIA = 1;
	public static final int LINKING_OPTION_ANY_MEDIA = 2;
	public static final int LINKING_OPTION_BATCH_MEDIA = 3;
	
	public static final int REFERENCE_IMAGE_OPTION_MISC_IN_BATCH = 1;
	public static final int REFERENCE_IMAGE_OPTION_MISC_IN_COLLECTION = 2;

	/**
	 * Option names sent to doImageAnalysis, added in the order label, text, landmark.
	 */
	public final static String IA_OPTION_LABEL_DETECTION  = "LABEL_DETECTION";
	public final static String IA_OPTION_TEXT_DETECTION  = "TEXT_DETECTION";
	public final static String IA_OPTION_LANDMARK_DETECTION  = "LANDMARK_DETECTION";
	
	
	private static ClassPathXmlApplicationContext ctx = null;
	
	private static MediaProcessorService mediaProcessorService = null;
	private static MediaBatchService mediaBatchService = null;
	private static ClientFileUploadService clientFileUploadService = null;
	
	/**
	 * static block to initialize spring bean service
	 */
	static {
	    // Runs once when the class is initialized; if uploader-task.xml or a bean cannot be
	    // loaded, class initialization fails and no runner can be created.
	    ctx = new ClassPathXmlApplicationContext("uploader-task.xml");
	    mediaProcessorService = (MediaProcessorService)ctx.getBean("mediaProcessorService");
	    mediaBatchService = (MediaBatchService)ctx.getBean("mediaBatchService");
	    clientFileUploadService = (ClientFileUploadService)ctx.getBean("clientFileUploadService");
	}
	
	/**
	 * Fields keep their defaults until an init overload or the setters fill them.
	 */
	public MediaProcessorRunner() {}
	
	/**
	 * Copies the job settings and shares the file and processingInfo references; srcMediaId,
	 * singleBookUpload and the three detection flags are not copied and keep their defaults.
	 */
	public MediaProcessorRunner(MediaProcessorRunner source) {
		this.batchId = source.batchId;
		this.collectionId = source.collectionId;
		this.fileInQueue = source.fileInQueue;
		this.tempDirPath = source.tempDirPath;
		this.mappingRecordId = source.mappingRecordId;
		this.autoLinkOption = source.autoLinkOption;
		this.autoLinkField = source.autoLinkField;
		this.isUploadSource = source.isUploadSource;
		this.isRecordAutoEnabled = source.isRecordAutoEnabled;
		this.isMediaAutoEnabled = source.isMediaAutoEnabled;
		this.username = source.username;
		this.userId = source.userId;
		this.authorityName = source.authorityName;
		this.isBookMedia = source.isBookMedia;
		this.fileName = source.fileName;
		this.processingInfo = source.processingInfo;
		this.displayFieldList = source.displayFieldList;
		this.referenceImageOption = source.referenceImageOption;
	}
	
	/**
	 * Setup for a single media file with automatic linking options.
	 */
	public void init(String _batchId, String _collectionId, File _fileInQueue, String _tempDirPath, boolean _isUploadSource, 
			int _autoLinkOption, String _autoLinkField, boolean _isRecordAutoEnabled, boolean _isMediaAutoEnabled, String _username, String _userId, int _referenceImageOption) {
		
		batchId = _batchId;
		collectionId = _collectionId;
		fileInQueue = _fileInQueue;
		tempDirPath = _tempDirPath;
		isUploadSource = _isUploadSource;
		

		autoLinkOption = _autoLinkOption;
		autoLinkField = _autoLinkField;
		
		isRecordAutoEnabled = _isRecordAutoEnabled;
		isMediaAutoEnabled = _isMediaAutoEnabled;
		
		username = _username;
		userId = _userId;
		referenceImageOption = _referenceImageOption;
	}
	
	/**
	 * Setup for media linked to a given record; autoLinkField is not assigned, so it stays "" by
	 * default and auto linking is skipped unless a setter fills it.
	 */
	public void init(String _batchId, String _collectionId, File _fileInQueue, String _tempDirPath, String _mappingRecordId, 
					boolean _isUploadSource, boolean _isRecordAutoEnabled, boolean _isMediaAutoEnabled, String _username, String _userId) {
		
		batchId = _batchId;
		collectionId = _collectionId;
		fileInQueue = _fileInQueue;
		tempDirPath = _tempDirPath;
		mappingRecordId = _mappingRecordId;
		isUploadSource = _isUploadSource;
		
		isRecordAutoEnabled = _isRecordAutoEnabled;
		isMediaAutoEnabled = _isMediaAutoEnabled;
		
		username = _username;
		userId = _userId;
	}
	
	/**
	 * Setup for an authority data file; the authority name selects the authority branch in run.
	 */
	public void init(String _batchId, String _collectionId, File _fileInQueue, String _tempDirPath, String _authorityName, 
					String _username, String _userId) {
		
		batchId = _batchId;
		collectionId = _collectionId;
		fileInQueue = _fileInQueue;
		tempDirPath = _tempDirPath;
		authorityName = _authorityName;
		
		username = _username;
		userId = _userId;
	}
	
	/**
	 * Setup for book media; fileName is used to find the book's element, as the uploaded base name
	 * and as the name for auto linking.
	 */
	public void init(String _batchId, String _collectionId, String _filename, File _fileInQueue, String _tempDirPath, 
					int _autoLinkOption, String _autoLinkField, boolean _isRecordAutoEnabled, boolean _isMediaAutoEnabled, String _username, String _userId, 
					boolean _isBookMedia, boolean _isSingleBook) {
		batchId = _batchId;
		collectionId = _collectionId;
		fileInQueue = _fileInQueue;
		tempDirPath = _tempDirPath;
		
		username = _username;
		userId = _userId;
		
		autoLinkOption = _autoLinkOption;
		autoLinkField = _autoLinkField;
		isRecordAutoEnabled = _isRecordAutoEnabled;
		isMediaAutoEnabled = _isMediaAutoEnabled;
		
		isBookMedia = _isBookMedia;
		fileName = _filename;
		singleBookUpload = _isSingleBook;
		
	}
   //need srcMediaId to do supplemental upload
 	public void init(String _batchId, String _srcMediaId, String _collectionId, File _fileInQueue, String _tempDirPath, String _username, String _userId) {
		
	// Setting srcMediaId sends a non-authority job to the supplemental upload, which takes any
	// extension and does not receive the batch id.
	srcMediaId = _srcMediaId;
    collectionId = _collectionId;
	fileInQueue = _fileInQueue;
	tempDirPath = _tempDirPath;
	
	username = _username;
	userId = _userId;
	batchId = _batchId;
	
	}


	@Override
    public void run() {
	    
	    // The upload services take a list, so the single queued file is wrapped in one.
	    List<File> dataFileList = new ArrayList<File>();

		try {
		    
			// Becomes true only when media data with a positive id was stored; everything after
			// that point depends on it.
			boolean isMediaBatchChanged = false;
			String currentMediaId = null;
			MediaBatchElement thisBatchElement = null;
			MediaBatch mediaBatch;
			
			// FOR AUTHORITY FILES
            if ((authorityName != null) && (FilenameUtils.isExtension(fileInQueue.getName().toLowerCase(), 
                new String[] { "csv", "xls", "xml" }))) {
                dataFileList.add(fileInQueue);
                int recordCount = clientFileUploadService.doAuthorityUpload(dataFileList, collectionId, batchId, 
                    username, authorityName);
                logger.info("Number of authority records processed: " + recordCount);
				
			} //supplemental media metadata
			else if (srcMediaId != null) {
              dataFileList.add(fileInQueue);
              clientFileUploadService.doSupplementalUpload(dataFileList, collectionId, srcMediaId, username);
			}
			//FOR INDIVIDUAL MEDIA METADATA
			else if (FilenameUtils.isExtension(fileInQueue.getName().toLowerCase(), new String[] { "csv", "xls", "xml", "mrc" })) {
				// The name is lower-cased before the check, so "DATA.MRC" also takes this branch.
				dataFileList.add(fileInQueue);
				int recordCount = clientFileUploadService.doDataUpload(dataFileList, collectionId, batchId, username, isRecordAutoEnabled);
				logger.info("Number of records processed: " + recordCount);
			} else {
				Map<String, Object> processResult = null;
    			
				//Get media batch for per collection
				mediaBatch = mediaBatchService.getMediaBatchById(batchId, collectionId, username);

				// A book flag on a plain file falls to the single-file branch below.
				if ( fileInQueue.isDirectory() && isBookMedia) {
					// DIRECTORY CONTAINS AN ENTIRE BOOK
					thisBatchElement = MediaBatchUtil.getBatchElementByName( this.fileName  , mediaBatch );
					if (thisBatchElement == null) {
					    throw new Exception("book not in media batch");
					}
					processResult = mediaProcessorService.processBook(fileInQueue, batchId, collectionId);
				} else {
					// Single files are matched to their element by the queued file's own name.
					thisBatchElement = MediaBatchUtil.getBatchElementByName( fileInQueue.getName(), mediaBatch);
					logger.info("Processing [" + fileInQueue.getName() + "] - Thread: [" + Thread.currentThread().getName() + "]");
					
					// Single files, like books, must already have a batch element.
					if (thisBatchElement == null) {
					    throw new Exception("file not in media batch");
					}
					// FILE IS CONTAINED IN ONE FILE (IMAGE/pdf)
					processResult = mediaProcessorService.processFile(fileInQueue, batchId, isUploadSource, collectionId);
				}

				// The result map carries the derivative list and an optional JSON of metadata
				// returned by processing.
				@SuppressWarnings("unchecked")
				List<ImageResFile> imageResFiles = (List<ImageResFile>) processResult.get("imageFiles");
				JSONObject uploadResponseJson = (JSONObject) processResult.get("uploadResponseJson");
    
				// With no derivatives the source is still deleted and the exception goes to the
				// catch below, so the element's status is not changed.
				if (imageResFiles == null || imageResFiles.size() <= 0) {
					String msg = "Error in processing media. Derivative files not generated! File=" + fileInQueue.getAbsolutePath();
					logger.error(msg);
					fileInQueue.delete();
					logger.info("Deleted [" + fileInQueue.getName() + "] from temp directory.");
					throw new Exception(msg);  
				}										
				logger.info("Processed [" + fileInQueue.getName() + "] - Thread: [" + Thread.currentThread().getName() + "]");

                // delete source file once processed
                fileInQueue.delete();
                logger.info("Deleted [" + fileInQueue.getName() + "] from temp directory.");
				
				// UPLOAD TO CLIENT
				ImageResFileList imageResFileList = new ImageResFileList(imageResFiles);
				boolean doMediaUploadSuccess = false;
				if ( isBookMedia ) {

				    // remove old book file elements from the media batch
				    List<MediaBatchElement> bookBatchElements = null;
				    // Elements that share this element's parent id are removed, except the parent
				    // itself, whose element id equals its parent id.
				    if (singleBookUpload) {
				        bookBatchElements = mediaBatch.getBatchElements();
				    } else {
				        bookBatchElements = MediaBatchUtil.getBookBatchElements(fileName, mediaBatch);
				    }
				    if (bookBatchElements != null) {
				        
                        for (MediaBatchElement mbe : bookBatchElements) {
    				        if ((thisBatchElement.getParentElementId() == mbe.getParentElementId()) && 
    				            (mbe.getBatchElementId() != mbe.getParentElementId())) {
    				            mediaBatchService.deleteMediaBatchElement(batchId, String.valueOf(mbe.getBatchElementId()), collectionId, username);
    				            logger.info("Removing the book file batch element " + mbe.getBatchElementId() + " " + mbe.getSrcFileName());
    				        }
    				    }
				    }

				    // The book is uploaded under a sanitized base name, e.g. fileName "My Book
				    // (1).zip" gives "My_Book__1_".
				    doMediaUploadSuccess =
						clientFileUploadService.doMediaUpload(imageResFileList, collectionId, batchId, FilenameUtils.getBaseName(fileName).replaceAll("[^a-zA-Z0-9.-]", "_"), username);
				} else {
			    	doMediaUploadSuccess =
						clientFileUploadService.doMediaUpload(imageResFileList, collectionId, batchId, username);
				}
				
				logger.info("Uploaded [" + imageResFiles.get(0).getResFileName() + "] to server: " + doMediaUploadSuccess);
				logger.info("Total imageRes files = " + imageResFileList.getCount());


				// Deletes the local derivative file at each entry's spsUrl; for books, entries of
				// resolution size 3 are also taken out of imageResFiles unless their name ends in
				// ".book".
				Iterator<ImageResFile> imageResFilesItr = imageResFiles.iterator();
				while (imageResFilesItr.hasNext()) {
					ImageResFile irf = imageResFilesItr.next();
					File f = new File(irf.getSpsUrl());
					f.delete();
					logger.info("Deleted [" + f.getName() + "] from: " + f.getPath());
					// For books, drop resolution size 3 entries except the ".book" resource file
                    if ( isBookMedia && 
                        (irf.getResolutionSize() == 3) && 
                        ( ! irf.getResFileName().endsWith(".book") ) ) {
                        logger.info("Removing this book res url");
						imageResFilesItr.remove();
					}					
				}
				logger.info("Total imageRes files after cleaning= " + imageResFileList.getCount());

				// MEDIAFILE METADATA JSON
				Media media = mediaBatchService.addMediaFilesData(batchId, collectionId, imageResFileList, username);
				// With a positive media id the element gets status 1 and is saved below; otherwise
				// it gets status 2, is saved at once, and linking, finalizing and analysis are
				// skipped.
				if (media != null && media.getMediaId() > 0) { // add metaData
				    currentMediaId = String.valueOf(media.getMediaId());
				    thisBatchElement.setElementStatus(1);
				    thisBatchElement.setProcessedTime(new SimpleDate());
				    thisBatchElement.setMedia(media);
					isMediaBatchChanged = true;
				} else {
				    thisBatchElement.setElementStatus(2);
				    mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);
				}

				logger.error("book batch element status changed " + isMediaBatchChanged);
				if (isMediaBatchChanged) {					
					// The element is saved with its media before the media is saved to the editor.
					mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);
					boolean saveMediaToEditorSuccess = mediaBatchService.saveMediaToEditor(batchId, collectionId, currentMediaId, username, isMediaAutoEnabled, referenceImageOption);
					logger.info("Saved Media To Editor: [" + saveMediaToEditorSuccess + "] batchId:" + batchId + " collectionid:" + collectionId + " currentMediaId:" + currentMediaId);
                    
					if (uploadResponseJson != null  && !uploadResponseJson.isEmpty()) {
					    mediaBatchService.addMetadata(currentMediaId, collectionId, uploadResponseJson, username);
					}
										
                    Map<String, String> recordToMediaMappings = new HashMap<String, String>();

                    // Linking and finalizing are skipped only when mappingRecordId is the literal
                    // "undefined" in any case; a null id still enters and can take the auto
                    // linking path.
                    if (mappingRecordId == null || !mappingRecordId.equalsIgnoreCase("undefined") ) {
					
                        //RECORD LINKING
				        if ((currentMediaId != null) && (mappingRecordId != null) && (StringUtils.isNotBlank(mappingRecordId))) {
				            // SPECIFIED MAPPING RECORDID
	                        recordToMediaMappings.put(mappingRecordId, currentMediaId);
	                        // A given, non-blank record id wins over auto linking, and the
	                        // auto-linking path below is not tried.
	                        clientFileUploadService.requestSaveMediaMappings(recordToMediaMappings, collectionId, batchId, username);
				        } else if ((autoLinkField != null) && StringUtils.isNotBlank(autoLinkField) && 
				                (!collectionId.equals("DEFAULT~0~0"))) {
				            // ATTEMPT LINKING WITH MEDIA FILES NAME LOOKING IN A FIELD
				            int numOfLinks = 0;
				            // Links by name, using fileName when set and the queued file's name
				            // otherwise; collection "DEFAULT~0~0" is excluded from this path.
				            numOfLinks = clientFileUploadService.requestSingleMediaLinking((
				                (fileName != null) ? fileName : fileInQueue.getName()), collectionId, autoLinkOption, autoLinkField, batchId,
				                username);
				            logger.info("Number of links created: " + numOfLinks + " changing status to LINKING_ATTEMPTED");
		                }

					    //LAST STEP : Finalize batch media (status LINKING_ATTEMPTED)
					    thisBatchElement.setElementStatus(4);
					    // Status 4 is set before finalizing, and processingInfo is filled only
					    // when at least one record comes back.
					    List<InscribeMediaRecord> imrs = mediaBatchService.finalizeBatchElement(batchId, collectionId, thisBatchElement, username, this.displayFieldList);
					    if ((imrs != null) && (imrs.size() > 0)) {
		                    if (processingInfo == null) {
		                        processingInfo = new HashMap<String, Object>();
		                    }
		                    processingInfo.put("filename", thisBatchElement.getSrcFileName());
		                    processingInfo.put("record", imrs.get(0));
		                    processingInfo.put("batchId", batchId);
					    }
                    }
                    
                    List<String> imageAnalysisOptions = new ArrayList<String>();
                    
                    if (labelDetectionEnabled) {
                        imageAnalysisOptions.add(IA_OPTION_LABEL_DETECTION);
                    }
                    if (textDetectionEnabled) {
                        imageAnalysisOptions.add(IA_OPTION_TEXT_DETECTION);
                    }
                    if (landmarkDetectionEnabled) {
                        imageAnalysisOptions.add(IA_OPTION_LANDMARK_DETECTION);
                    }
                    // Analysis runs for any stored media, even when linking was skipped; a false
                    // result is only logged.
                    if (imageAnalysisOptions.size() > 0) {
                        if (!mediaBatchService.doImageAnalysis(collectionId, batchId, currentMediaId, imageAnalysisOptions, username)) {
                            logger.error("Error in performing Image Analysis for media: " + currentMediaId + ". Check logs for errors.");                        
                        }
                    }
				}
			}

			
		} catch (Exception e) {
			// Every failure in run, including a missing batch element, ends here and is only
			// logged, so the worker thread does not see an exception.
			logger.error("Error in MediaProcessorRunner.run()", e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the queued file's name, not the fileName field, and throws NullPointerException
	 * while fileInQueue is unset.
	 */
	public String getFileName() {
		return this.fileInQueue.getName();
	}

	public String getBatchId() {
		return this.batchId;
	}

	public String getUsername() {
		return this.username;
	}	
	
	public Map<String, Object> getProcessingInfo() {
	    return processingInfo;
	}
	
	public void setProcessingInfo(Map<String, Object> processingInfo) {
	    this.processingInfo = processingInfo;
	}

    public void setDisplayFieldList(String displayFieldList) {
        this.displayFieldList = displayFieldList;
    }


	public File getFileInQueue() {
        return fileInQueue;
    }

    public String getTempDirPath() {
        return tempDirPath;
    }

    public void setFileInQueue(File fileInQueue) {
        this.fileInQueue = fileInQueue;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMappingRecordId() {
        return mappingRecordId;
    }

    public void setMappingRecordId(String mappingRecordId) {
        this.mappingRecordId = mappingRecordId;
    }

    public String getAutoLinkField() {
        return autoLinkField;
    }

    public void setAutoLinkField(String autoLinkField) {
        this.autoLinkField = autoLinkField;
    }

    public int getReferenceImageOption() {
        return referenceImageOption;
    }

    public void setReferenceImageOption(int referenceImageOption) {
        this.referenceImageOption = referenceImageOption;
    }

	public boolean isLabelDetectionEnabled() {
		return labelDetectionEnabled;
	}

	public void setLabelDetectionEnabled(boolean labelDetectionEnabled) {
		this.labelDetectionEnabled = labelDetectionEnabled;
	}

	public boolean isTextDetectionEnabled() {
		return textDetectionEnabled;
	}

	public void setTextDetectionEnabled(boolean textDetectionEnabled) {
		this.textDetectionEnabled = textDetectionEnabled;
	}

	public boolean isLandmarkDetectionEnabled() {
		return landmarkDetectionEnabled;
	}

	public void setLandmarkDetectionEnabled(boolean landmarkDetectionEnabled) {
		this.landmarkDetectionEnabled = landmarkDetectionEnabled;
	}
	
	
}
