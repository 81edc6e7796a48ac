/*
 * Receives multipart uploads for a batch and collection, checks each file against the batch and
 * collection the session holds, the temp folder and the user's permissions, then saves it under
 * the queue directory and hands it to the processor queue. doUpload reads its upload options from
 * the session, sorts each file as source, media or data, and for media files registers a batch
 * element before the file is written. Each file gets one result map with an error or its name, and
 * the list is rendered as JSON. Session values set elsewhere (the batch, collection, authority and
 * options) steer every branch.
 */
package com.talrabex.uploader.control;

import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.processor.MediaProcessorRunner;
import com.talrabex.uploader.processor.MediaProcessorRunnerManager;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.servlet.view.JsonView;
import com.talrabex.uploader.util.MediaBatchUtil;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class FileUploadController implements MessageSourceAware{

	/**
	 * Both collaborators are injected through the setters at the end; doUpload uses them on every
	 * call and expects them to be set.
	 */
	private MediaBatchService mediaBatchService = null;
	private MediaProcessorRunnerManager mediaProcessorRunnerManager = null;
	private MessageSource messageSource;
	
	/**
	 * Platform path separator used to build every upload path as queue dir, "temp", batch ID, then
	 * file name.
	 */
	public static final String SEP = System.getProperty("file.separator");
	public static final String JSON = "application/json";
	public static final int BUF_SIZE = 4096;

	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Serves the "home" view with no model data.
	 */
	@RequestMapping(value="/index.htm", method = RequestMethod.GET)
	public ModelAndView processRequest() {
		
		return new ModelAndView("home");
	
	}
	

	/**
	 * Echoes the batch and collection IDs into the upload form view; a missing parameter binds to
	 * "" because of the default value.
	 */
	@RequestMapping(value="/upload", method = RequestMethod.GET)
	public ModelAndView uploadForm(@RequestParam(value = "batchId", required = true, defaultValue="") String batchId, @RequestParam(value = "collectionId", required = true, defaultValue="") String collectionId) { 
		ModelAndView mv = new ModelAndView("upload");
		
		mv.addObject("batchId", batchId);
		mv.addObject("collectionId", collectionId);
		return mv;
	}
	
	/**
	 * Rejects the request with 403 unless the session's batch and collection match the parameters,
	 * then handles each uploaded file on its own so one failure does not stop the others. Which
	 * processor setup a file gets depends on which of srcMediaId, mappingRecordId and the session
	 * authority is non-blank, in that order.
	 */
	@RequestMapping(value="/upload", method = RequestMethod.POST)
	public Object doUpload(@RequestParam(value = "batchId", required = true, defaultValue="") String batchId, @RequestParam(value = "collectionId", required = true, defaultValue="") String collectionId, @RequestParam(value = "mappingRecordId", required = true, defaultValue="") String mappingRecordId, @RequestParam(value = "srcMediaId", required = true, defaultValue="") String srcMediaId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		Subject subject = SecurityUtils.getSubject();
		Object principal = subject.getPrincipal();
		
		Object toReturn = "";
		
		// Null means the session holds no upload-source choice, so the collection's setting may be
		// used instead.
		Boolean bUploadSource = null;
		Boolean bRecordAutoEnabled=false, bMediaAutoEnabled=false;

		String username = SessionManager.getUsername(request);
		

		bUploadSource = SessionManager.getUploadSource(request);
		bRecordAutoEnabled = SessionManager.getAutoEnableRecord(request, true);
		bMediaAutoEnabled = SessionManager.getAutoEnableMedia(request, true);
		Collection thisCollection = SessionManager.getThisCollection(request);
		
		String autoLinkField = SessionManager.getAutoLinkField(request);
		int linkOption = SessionManager.getAutoLinkOption(request);
		int referenceImageOption = SessionManager.getReferenceImageOption(request);
		
		// A session choice wins; the collection default is read only when the session has none and
		// a collection is in the session.
		if	(bUploadSource == null && thisCollection != null) {
			bUploadSource = thisCollection.getIsUploadSource();
		}
		
		// Compares both IDs ignoring case; the batch context is turned into a string first, so any
		// mismatch on either ID ends the call with 403 and a null JSON body.
		if (!StringUtils.equalsIgnoreCase(String.valueOf(SessionManager.getBatchInContext(request)),batchId) || !StringUtils.equalsIgnoreCase(SessionManager.getCollectionInContext(request),collectionId)) {
			logger.error("Error: Invalid collectionId or batchId, Batch ID="+batchId+" Collection ID="+collectionId);
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return JsonView.Render(null, request, response);
		}
		
		// A request without multipart content skips all file handling and renders null at the end.
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);

		// Staging root for every upload; files land in temp/<batchId>/<original name> below the
		// queue directory.
		String path = mediaProcessorRunnerManager.getQueueFileDir() + SEP + "temp";
		
		if (isMultipart) {
												
			//Convert the request to a MultipartHttpRequest object
			MultipartHttpServletRequest multipartRequest = 
                (MultipartHttpServletRequest) request;
			
			//These are the files included with the request
            MultiValueMap<String, MultipartFile> map = multipartRequest.getMultiFileMap();
			
			//These are the parameters included with the request
			Map paramMap = multipartRequest.getParameterMap();
			
			// Holds one result map per file, in the order the files are handled, and becomes the
			// JSON response.
			List<String> allowedExtension = new ArrayList<String>();
			List<Map<String, String>> jsonObjects = new ArrayList<Map<String, String>>();
			

			if(map != null){
				
				Iterator iter = map.keySet().iterator();
				boolean isMediaBatchChanged = false;
				
				while(iter.hasNext()) {
					String key = (String)iter.next();
					List<MultipartFile> fileList = map.get(key);
						
					for(MultipartFile mpf : fileList) {	
						
						Map<String, String> uploadResult = new HashMap<String, String>();
						boolean isDataFile = false;
						
						// Both paths are built from client input, so they are checked before any
						// write.
						File batchDir = new File(path+SEP+batchId);
						File localFile = new File(path+SEP+batchId+SEP+mpf.getOriginalFilename());
						// Example: with staging root /q/temp, batch "7" and file name
						// "../../a.csv", the file resolves to /q/a.csv, which lies outside
						// /q/temp/7/, so the file is reported as an error and nothing is written.
						if (!isInsideFolder(new File(path), batchDir) || !isInsideFolder(batchDir, localFile)) {
							logger.error("Error: Invalid file location, Batch ID="+batchId+" File name="+mpf.getOriginalFilename());
							uploadResult.put("icon_class", "licon-error");
							uploadResult.put("error", mpf.getOriginalFilename()+" "+messageSource.getMessage("batch.error.updating.media.batch", null, Locale.US));
							jsonObjects.add(uploadResult);
							toReturn = jsonObjects;
							continue;
						}
						
						//Authorization check; mpf file name to determine if media, mapping data, or source
						if (StringUtils.isNotBlank(srcMediaId)) {
							if (!subject.isPermitted("create:source:"+collectionId)) {
								//Display error indicating the user does not have permission on this collection.
								uploadResult.put("icon_class", "licon-error");
								uploadResult.put("error", mpf.getOriginalFilename()+" "+messageSource.getMessage("batch.error.no.permission.to.upload.media", null, Locale.US));
								jsonObjects.add(uploadResult);
								toReturn = jsonObjects;						
								continue;
							}
						}
						else {										
							// The name is lowercased first, so "Data.CSV" counts as a data file
							// and "Photo.JPG" as media.
							if (!FilenameUtils.isExtension(mpf.getOriginalFilename().toLowerCase(), new String[] {"csv","xls","xml","mrc"})) {
								//Media file
								if (!subject.isPermitted("create:media:"+collectionId)) {
									//Display error indicating the user does not have permission on this collection.
									uploadResult.put("icon_class", "licon-error");
									uploadResult.put("error", mpf.getOriginalFilename()+" "+messageSource.getMessage("batch.error.no.permission.to.upload.media", null, Locale.US));
									jsonObjects.add(uploadResult);
									toReturn = jsonObjects;									
									continue;
								}
								
								//Check if item already exists.  If yes, display an error.
								MediaBatch mediaBatch = mediaBatchService.getMediaBatchById(batchId, collectionId, username);
								if (MediaBatchUtil.containsBatchElement(mpf.getOriginalFilename(), mediaBatch)) {
									//Display error indicating the item already exists in the batch.
									uploadResult.put("icon_class", "licon-error");
									uploadResult.put("error", mpf.getOriginalFilename()+" "+messageSource.getMessage("batch.item.already.exists", null, Locale.US));
									jsonObjects.add(uploadResult);
									toReturn = jsonObjects;						
									continue;
								}
								
								// The batch element is recorded before the file is written; the
								// element ID it gets is returned to the client as batchElementId.
								try {
									MediaBatchElement thisBatchElement = new MediaBatchElement(path+SEP+batchId+SEP+mpf.getOriginalFilename(), mpf.getOriginalFilename());
									MediaBatch updatedMediaBatch = mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);
									MediaBatchElement updatedMbe = MediaBatchUtil.getBatchElementByName(mpf.getOriginalFilename(), updatedMediaBatch);
									uploadResult.put("batchElementId", String.valueOf(updatedMbe.getBatchElementId()));
								}catch(Exception e) {
									//Display error indicating the media batch could not be updated.
									uploadResult.put("icon_class", "licon-error");
									uploadResult.put("error", mpf.getOriginalFilename()+" "+messageSource.getMessage("batch.error.updating.media.batch", null, Locale.US));
									jsonObjects.add(uploadResult);
									toReturn = jsonObjects;						
									continue;								
								}
							}
							else {
								// Data files skip the media permission and duplicate checks; they
								// are checked against the entity or authority permission further
								// down.
								isDataFile = true;
								uploadResult.put("isDataFile", "true");
							}
						}
						//Make the directory if it doesn't exist
						batchDir.mkdirs();

						//Copy the file to the local file
						mpf.transferTo(localFile);
						
						// ID of the signed-in entity, passed to the processor as a string together
						// with the username.
						String uid = String.valueOf(SessionManager.getAuthenticatedEntity(request).getId());
						
						MediaProcessorRunner mpr = new MediaProcessorRunner();

						if (StringUtils.isNotBlank(srcMediaId)) {
							//Upload source
							mpr.init(batchId, srcMediaId, collectionId, localFile, path, username, uid);
						}
						else if (StringUtils.isNotBlank(mappingRecordId)) {
							//Upload mapping data
							if (isDataFile && !subject.isPermitted("create:entity:"+collectionId)) {
								// A data file the user may not create entities for is dropped here
								// with no result entry; the file has already been written to disk.
								continue;
							}
							// Mapping-data uploads take the mapping record ID in place of the link
							// and reference-image options used for entity data.
							mpr.init(batchId, collectionId, localFile, path, mappingRecordId, bUploadSource, bRecordAutoEnabled, bMediaAutoEnabled, username, uid);
						}
						else if (StringUtils.isNotBlank(SessionManager.getCurrentAuthority(request))) {
							//Upload authority data
							if (!subject.isPermitted("create:authority:"+collectionId)) {
								//Display error indicating the user does not have permission on this collection.
								localFile.delete();
								// The file already written above was deleted, so nothing is left
								// in the batch folder for this denial.
								uploadResult.put("icon_class", "licon-error");
								uploadResult.put("error", mpf.getOriginalFilename()+" "+messageSource.getMessage("batch.error.no.permission.to.upload.media", null, Locale.US));
								jsonObjects.add(uploadResult);
								toReturn = jsonObjects;
								continue;
							}
							mpr.init(batchId, collectionId, localFile, path, SessionManager.getCurrentAuthority(request), username, uid);
						}
						else {
							//Upload entity data (including media with mapping data)
							if (isDataFile && !subject.isPermitted("create:entity:"+collectionId)) {
								continue;
							}
							// Falls through to entity data when no source, mapping record or
							// authority applies; media files arrive here as well.
							mpr.init(batchId, collectionId, localFile, path, bUploadSource, linkOption, autoLinkField, bRecordAutoEnabled, bMediaAutoEnabled, username, uid, referenceImageOption);
						}
						
						// Image analysis flags apply only to media files, and each flag is set
						// only when both the collection and the session enable it.
						if (!isDataFile) {
							Collection currentColl = SessionManager.getThisCollection(request);
							// Reads the collection from the session again; analysis also runs when
							// the collection ID equals the literal shown, even if the collection
							// has it turned off.
							if (currentColl != null && (currentColl.getImageAnalysisEnabled() || StringUtils.equals(collectionId, "DEFAULT~0~0"))) {
								//Image analysis options from the session
								if (SessionManager.getLabelDetectionEnabled(request)) {
									mpr.setLabelDetectionEnabled(true);
								}
								if (SessionManager.getTextDetectionEnabled(request)) {
									mpr.setTextDetectionEnabled(true);
								}
								if (SessionManager.getLandmarkDetectionEnabled(request)) {
									mpr.setLandmarkDetectionEnabled(true);
								}
							}
						}
						
						mpr.setDisplayFieldList(SessionManager.getDisplayFields(request));
						
						// A queue failure adds error fields but does not skip the file: its name
						// and loader thumbnail are still added below.
						try {
							mediaProcessorRunnerManager.addItemToQueue(mpr);
						}catch(Exception e) {
							e.printStackTrace();
							uploadResult.put("icon_class", "licon-error");
							uploadResult.put("error", mpf.getOriginalFilename()+" "+messageSource.getMessage("batch.error.updating.media.batch", null, Locale.US));
						}
						
						uploadResult.put("name", mpf.getOriginalFilename());
						
						// Placeholder image the client shows while the queued file is being
						// processed.
						uploadResult.put("thumbnail_url", "/uploader/resources/images/ajax-loader.gif");
						
						jsonObjects.add(uploadResult);
						toReturn = jsonObjects;
					}
				}
				

				
			}

			// Renders the result list, or "" when the request held no file map.
			return JsonView.Render(toReturn, request, response);
		}

		return JsonView.Render(null, request, response);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparison, so a name cannot step
	 * outside the base folder.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling like /q/temp2 from matching base /q/temp, and
		// also rejects a file equal to the base, so an empty batch ID fails the batch-folder
		// check.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	@Autowired
	public void setMediaBatchService(MediaBatchService mediaBatchService) {
		this.mediaBatchService = mediaBatchService;
	}

	@Autowired
	public void setMediaProcessorRunnerManager(
			MediaProcessorRunnerManager mediaProcessorRunnerManager) {
		this.mediaProcessorRunnerManager = mediaProcessorRunnerManager;
	}

	/**
	 * Also fulfils MessageSourceAware; the source supplies the US-locale error texts placed in
	 * each result map.
	 */
	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
		
}
