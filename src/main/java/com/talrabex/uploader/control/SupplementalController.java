package com.talrabex.uploader.control;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.processor.MediaProcessorRunner;
import com.talrabex.uploader.processor.MediaProcessorRunnerManager;
import com.talrabex.uploader.service.AuthorityBatchService;
import com.talrabex.uploader.service.ClientFileUploadService;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.service.MediaProcessorService;
import com.talrabex.uploader.servlet.view.JsonView;
import com.talrabex.uploader.util.MediaBatchUtil;
import com.talrabex.uploader.util.MediaFileUtil;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.LunaCollectionId;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Pages and JSON endpoints for supplemental batches, where extra files hang off a parent batch
 * element.
 */
@Controller
public class SupplementalController {
	public final static String SEP = System.getProperty("file.separator");
	private MediaBatchService mediaBatchService = null;
	private MediaProcessorService mediaProcessorService = null;
	private ClientFileUploadService clientFileUploadService = null;
	private AuthorityBatchService authorityBatchService = null;
	private MediaProcessorRunnerManager mediaProcessorRunnerManager = null;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private static final int MAX_NUM_DISPLAY_FIELDS = 4;
	private static final int INITIAL_ITEM_COUNT = 5;
	
	/**
	 * Provide the data for the supplemental page before it loads.
	 */
	@RequestMapping(value = "/suppl/batch/{Id}", method = RequestMethod.GET)
	public ModelAndView getBatch(@PathVariable("Id") Long batchId, final HttpServletRequest request) {
		ModelAndView mv = new ModelAndView("supplemental");
		SessionManager.setBatchInContext(request, batchId);
		// Clearing the authority makes doUpload treat later uploads as entity or media data until
		// an authority is chosen again.
		SessionManager.setCurrentAuthority(request, null); //force reacquiring of authorityId
		// get all collections for the drop-down.  the collection selected must be known before we can query
		// for the other collection options, such as batches and display fields.
		List<Collection> collectionList = mediaProcessorService.getCollectionList();
		SessionManager.getCollectionsInContext(request, collectionList);
		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		String collectionId = SessionManager.getCollectionInContext(request);
		String selectedFieldString = SessionManager.getDisplayFields(request);
		Map<String,String> collectionFields = SessionManager.getCollectionFields(request);
		Boolean bAutoEnableMedia = SessionManager.getAutoEnableMedia(request, true);
		Boolean bAutoEnableRecord = SessionManager.getAutoEnableRecord(request, true);
		String sAutoLinkField = SessionManager.getAutoLinkField(request);
		Integer iAutoLinkOption = SessionManager.getAutoLinkOption(request);
		Boolean bUploadSource = SessionManager.getUploadSource(request);
		Integer iReferenceImageOption = SessionManager.getReferenceImageOption(request);
		Boolean bLabelDetectionEnabled = SessionManager.getLabelDetectionEnabled(request);
		Boolean bTextDetectionEnabled = SessionManager.getTextDetectionEnabled(request);
		Boolean bLandmarkDetectionEnabled = SessionManager.getLandmarkDetectionEnabled(request);
		Collection thisCollection = SessionManager.getThisCollection(request);
		mv.addObject("autoEnableMedia", bAutoEnableMedia);
		mv.addObject("autoEnableRecord", bAutoEnableRecord);
		mv.addObject("autoLinkField", sAutoLinkField);
		mv.addObject("autoLinkOption", iAutoLinkOption);
		mv.addObject("referenceImageOption", iReferenceImageOption);
		mv.addObject("labelDetectionEnabled", bLabelDetectionEnabled);
		mv.addObject("textDetectionEnabled", bTextDetectionEnabled);
		mv.addObject("landmarkDetectionEnabled", bLandmarkDetectionEnabled);
		if (thisCollection != null) {
			mv.addObject("imageAnalysisEnabled", thisCollection.getImageAnalysisEnabled());
		}
		if (bUploadSource == null) {
			if (thisCollection != null) {
				mv.addObject("isUploadSource", thisCollection.getIsUploadSource());
			}
		}
		else {
			mv.addObject("isUploadSource", bUploadSource);
		}
		// Without a collection in context, or its fields, the page cannot be built, so the user is
		// sent back to choose a collection.
		if ((collectionId == null) || (collectionFields == null)) {
			return new ModelAndView("redirect:/collections.htm");
		}
		if (collectionFields != null) {
			mv.addObject("collectionFields", collectionFields);
		}
		
		// get the display fields options...for now just chose the first four.
		Map<String,String> displayFieldsMap = new LinkedHashMap<String,String>();
		List<String> displayFields = new ArrayList<String>();
		// When no display fields are chosen, the first MAX_NUM_DISPLAY_FIELDS entries of
		// collectionFields are used, in the map's order. For example, fields a, b, c, d, e give
		// "a,b,c,d", which is saved to the session for later requests.
		if ((selectedFieldString == null) || StringUtils.isBlank(selectedFieldString) || StringUtils.equals(selectedFieldString, "null,null,null,null")) {
			int count = 0;
			// The session display fields may hold null,null,null,null as value
			selectedFieldString = "";
			for (Map.Entry<String,String> entry : collectionFields.entrySet()) {
				if (count >= MAX_NUM_DISPLAY_FIELDS) {
					break;
				}
				displayFieldsMap.put(entry.getKey(), entry.getValue());
				displayFields.add(entry.getKey());
				if (count > 0) {
					selectedFieldString = selectedFieldString + ",";
				}
				selectedFieldString = selectedFieldString + entry.getKey();
				count++;
			}
			SessionManager.setDisplayFields(request, selectedFieldString);
		}
		else {
			// StringUtils.split drops empty tokens. A chosen field missing from collectionFields
			// is kept, with a null label.
			String[] tmp = StringUtils.split(selectedFieldString, ',');
			if (tmp != null) {
				for (String s : tmp) {
					displayFieldsMap.put(s, collectionFields.get(s));
					displayFields.add(s);
				}
			}
		}
		MediaBatch batch = mediaBatchService.getMediaBatchById(batchId.toString(), collectionId, (String)username);
		// A missing batch or a negative batch id sends the user back to the collections page.
		if ((collectionId == null) || (batch == null) || (batch.getBatchId() < 0)) {
			return new ModelAndView("redirect:/collections.htm");
		}
		
		//get all incomplete elements and queued elements
		//incomplete elements are those with element status 0 that are not in the queue
		//queued elements are those with element status 0 that are found in the queue
		Map<String,Long> batchElementIdMap = new HashMap<String, Long>();
		List<MediaBatchElement> incompleteElements = new ArrayList<MediaBatchElement>();
		List<MediaBatchElement> queuedElements = new ArrayList<MediaBatchElement>();
		// Only the first INITIAL_ITEM_COUNT records are loaded here. The rest come through
		// getBatchItems by offset and size.
		List<InscribeMediaRecord> records = mediaBatchService.getMediaByBatch(batchId.toString(), collectionId, selectedFieldString, 0, INITIAL_ITEM_COUNT);
		List<Map<String, String>> itemsInQueue = mediaProcessorRunnerManager.getItemsInQueue();
		
		if (batch.getBatchElements() != null){
			//gets the all media batch elements
			for (MediaBatchElement mbe : batch.getBatchElements()) {
				// Keyed by source file name, so if two elements share a name, the later one's id
				// wins.
				batchElementIdMap.put(mbe.getSrcFileName(), mbe.getBatchElementId());
				//only elements with status 0 are checked against the queue
				if (mbe.getElementStatus() == 0){
					//check if that item is in the processing queue, only queued elements exist there
					if (isItemInQueue(itemsInQueue, batchId.toString(), mbe.getSrcFileName())) 
						queuedElements.add(mbe);
					else incompleteElements.add(mbe);
				}
			}
		} 
		
		if (records != null) {
			for (InscribeMediaRecord imr : records) {
				//ensures that there is a media file contained in the imr
				if (imr.getMedia() != null && imr.getMedia().getFileName() != null && batchElementIdMap.containsKey(imr.getMedia().getFileName())){
					long batchElementId = batchElementIdMap.get(imr.getMedia().getFileName());			
					List<MediaBatchElement> supplElementList =  mediaBatchService.getSupplByParentId(batchId.toString(), collectionId, String.valueOf(batchElementId));
					imr.setSupplElementList(supplElementList);
				}
			}
		}
		List<MediaBatch> batches = null;
		String userId = null;
		// if this collection is not public (luna3) and the user is logged in, get the user id
		if (!(new LunaCollectionId(collectionId)).isValidCollection()) {
			if (SessionManager.getAuthenticatedEntity(request) != null) {
				userId = String.valueOf(SessionManager.getAuthenticatedEntity(request).getId());
			}
		}
		batches = mediaBatchService.getMediaBatches(collectionId,  (String)username);
		if (batches != null) {
			batches = MediaBatchUtil.sortDesc(batches);
		}
		String collectionName = mediaBatchService.getCollectionName(collectionId);
		//get the number of media records
		int recordCount = mediaBatchService.getRecordCountByBatchId(batchId.toString(), collectionId);
		//Get the media result count of the batch by batch id
		int processedMediaCount = mediaBatchService.getMediaResultCountByBatchId(batchId.toString(), collectionId);
		
		// This is required to populate the drop-down for the upper nav.
		List<Collection> collections = SessionManager.getCollectionsInContext(request, mediaProcessorService.getCollectionList());
		
		//get the queued item count from the processing queue and put the information in the model view
		int queuedItemCount = mediaProcessorRunnerManager.getItemCountInQueue();
		String allowedFileExtensions = mediaBatchService.getAllowedFileExtensions((String)username);
		if (allowedFileExtensions != null && StringUtils.isNotBlank(allowedFileExtensions)) {
			// Turns the user's semicolon-separated extensions into a regular expression string for
			// the page. For example, "jpg;tif" becomes "/(\.|\/)(csv|xls|xml|mrc|jpg|tif)$/i", so
			// the data extensions are always allowed.
			allowedFileExtensions = "/(\\.|\\/)(csv|xls|xml|mrc|" + StringUtils.replace(allowedFileExtensions, ";", "|") + ")$/i";
		}
		// Defaults the link field to the collection field named "filename", ignoring case but
		// keeping the key's own spelling. If several keys match, the last one found is used.
		if (SessionManager.getAutoLinkField(request) == null) {
			for (String s : collectionFields.keySet()) {
				if (s.equalsIgnoreCase("filename")) {
					SessionManager.setAutoLinkField(request, s);
				}
			}
		}
		// A negative option means none is set yet, so batch-media linking becomes the default.
		if (SessionManager.getAutoLinkOption(request) < 0) {
			SessionManager.setAutoLinkOption(request, MediaProcessorRunner.LINKING_OPTION_BATCH_MEDIA);
		}
		//if user has authority on this collection, add a list of authorities
		if (subject.isPermitted("read:authority:" + collectionId) || subject.isPermitted("edit:authority:" + collectionId)) {
			LinkedHashMap<String,String> authorityList = authorityBatchService.getAuthorityList(collectionId, null);
			mv.addObject("authorityList", authorityList); //list of authorities as 'authorityId' = 'label'
		}
		// Called with size -1, and only the result's size is used. totalMediaCount is set only
		// when the result is non-empty.
		List<InscribeMediaRecord> recList = mediaBatchService.getMediaByBatch(batchId.toString(), collectionId, selectedFieldString, 0, -1);
		if ((recList != null) && (recList.size() > 0)) {
			mv.addObject("totalMediaCount", recList.size());
		}
		mv.addObject("displayFieldsMap", displayFieldsMap);
		mv.addObject("displayFields", displayFields);
		mv.addObject("batchId", batchId); // Details of this batch.
		mv.addObject("thisBatch", batch); // Details of this batch.
		mv.addObject("batchElementIdMap", batchElementIdMap);
		mv.addObject("batchList", batches); // The list of batches in the current collection.
		mv.addObject("collectionId", SessionManager.getCollectionInContext(request)); // This can be used to ask if this batch exists in this collection.
		mv.addObject("recordList", records); // The list of records that exist in the current collection's batch.
		mv.addObject("collectionName", collectionName);// Page title and browser page tab title
		mv.addObject("batchElementCount", ((batch.getBatchElements() == null) ? 0 : batch.getBatchElements().size())); // Count of batch elements
		mv.addObject("processedMediaCount", processedMediaCount); // Count of media records that were processed
		mv.addObject("recordCount", recordCount); // Count of media records that imported
		mv.addObject("queuedItemCount", queuedItemCount); // Count of items in the queue
		mv.addObject("collectionList", collections); // List of collections the user is allowed to see.
		mv.addObject("allowedFileExtensions", allowedFileExtensions); // List of extensions that they can potentially upload
		mv.addObject("incompleteElements", incompleteElements); //list of incomplete batch elements
		mv.addObject("queuedElements", queuedElements); //list of batch elements that are still in the queue
		mv.addObject("autoLinkField", SessionManager.getAutoLinkField(request)); //Add autoLinkField to the model view
		mv.addObject("autoLinkOption", SessionManager.getAutoLinkOption(request)); //Add autoLinkOption to the model view
		mv.addObject("isIMI", StringUtils.equals(collectionId, "DEFAULT~0~0")); //Add isIMI to the model view
		mv.addObject("isSupplementalBatch", true);
		return mv;
	}
	
	/**
	 * Get the batch items of a supplemental batch
	 */
	@RequestMapping(value = "/suppl/batch/items/{Id}", method = RequestMethod.GET)
	public Object getBatchItems(@PathVariable("Id") final String batchId, final HttpServletRequest request, final HttpServletResponse response, 
			@RequestParam(value="offset", required=true, defaultValue="") int offset, @RequestParam(value="size", required=true, defaultValue="") int size) {
		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		Map<String, Object> toReturn = new HashMap<String, Object>();
		
		// Get the current collection in context
		String collectionId = SessionManager.getCollectionInContext(request);
		String selectedFieldString = SessionManager.getDisplayFields(request);
		// Get the current batch
		MediaBatch batch = mediaBatchService.getMediaBatchById(batchId.toString(), collectionId, (String)username);
		Map<String,Long> batchElementIdMap = new HashMap<String, Long>();
		List<InscribeMediaRecord> records = mediaBatchService.getMediaByBatch(batchId, collectionId, selectedFieldString, offset, size);
		if (batch != null && batch.getBatchElements() != null){
			//gets the all media batch elements
			for (MediaBatchElement mbe : batch.getBatchElements()) {
				batchElementIdMap.put(mbe.getSrcFileName(), mbe.getBatchElementId());
			}
		} 
		
		if (records != null){
			for (InscribeMediaRecord imr : records) {
				//ensures that there is a media file contained in the imr
				if (imr.getMedia() != null && imr.getMedia().getFileName() != null && batchElementIdMap.containsKey(imr.getMedia().getFileName())){
					//get the supplemental elements of each parent batch element
					long batchElementId = batchElementIdMap.get(imr.getMedia().getFileName());			
					List<MediaBatchElement> supplElementList =  mediaBatchService.getSupplByParentId(batchId.toString(), collectionId, String.valueOf(batchElementId));
					imr.setSupplElementList(supplElementList);
				}
			}
		}
		if (records != null) {
			List<Object> mediaInfos = constructMediaInfoList(records, batchElementIdMap, batchId, request);
			toReturn.put("mediaInfos", mediaInfos);
		}
		return JsonView.Render(toReturn, request, response);
	}

	/**
	 * Get the metadata of a supplemental batch element
	 * @return - metadata of this supplemental element
	 */
	@RequestMapping(value="/suppl/metadata/{mediaId}", method=RequestMethod.GET)
	public ModelAndView getMetadata(@PathVariable("mediaId") final String mediaId, final HttpServletRequest request, final HttpServletResponse response){
		// Get the current collection in context
		String collectionId = SessionManager.getCollectionInContext(request);
		//get the supplemental file name
		String supplFileName = request.getParameter("supplFileName");
		if (collectionId == null) {
			return new ModelAndView("redirect:/collections.htm");
		}		
		// supplFileName is passed on as given, and it is null when the parameter is absent.
		JSONObject jsonSupplMetadata = mediaBatchService.getSupplMetadata(mediaId, collectionId, supplFileName);
		return JsonView.Render(jsonSupplMetadata, request, response);
	}
	
	/**
	 * Deletes a supplemental element of a media if the user may delete sources in the collection
	 */
	@RequestMapping(value = "/suppl/media/{mediaId}/batch/{batchId}", method = RequestMethod.DELETE)
	public ModelAndView deleteBatchElement(@PathVariable("batchId") Long batchId, @PathVariable("mediaId") Long mediaId, final HttpServletRequest request, final HttpServletResponse response) {
		logger.info("Deleting supplemental file");
		SessionManager.setBatchInContext(request, batchId);
		//get the supplemental id from the request params
		String supplId = request.getParameter("supplId");
		Subject subject = SecurityUtils.getSubject();
		String collectionId = SessionManager.getCollectionInContext(request);
		
		if (collectionId == null) {
			return new ModelAndView("redirect:/collections.htm");
		}
		// Without delete permission nothing is deleted, but the response is the same batch page
		// path either way.
		if (subject.isPermitted("delete:source:" + collectionId)) {
			mediaBatchService.deleteSupplById(collectionId, mediaId.toString(), supplId);
		}
		return JsonView.Render("/uploader/suppl/batch/" + batchId, request, response);
	}
	
	/**
	 * Get the download link of the supplemental file
	 */
	@RequestMapping(value = "/suppl/download/link/media/{mediaId}/suppl/{supplId}", method = RequestMethod.GET)
	public ModelAndView getSupplDownloadLink(@PathVariable("mediaId") String mediaId, @PathVariable("supplId") String supplId, 
			final HttpServletRequest request, final HttpServletResponse response) {
		String link = "";
		Subject subject = SecurityUtils.getSubject();
		String collectionId = SessionManager.getCollectionInContext(request);
		if (collectionId == null) {
			return new ModelAndView("redirect:/collections.htm");
		}
		// Without export permission the link is the empty string.
		if (subject.isPermitted("export:source:" + collectionId)) {
			link = mediaBatchService.getSupplDownloadLink(collectionId, mediaId, supplId);
		}
		return JsonView.Render(link, request, response);
	}

	/**
	 * Builds the JSON entries for the given records and returns null for null input.
	 */
	private List<Object> constructMediaInfoList(List<InscribeMediaRecord> ims, final Map<String, Long> batchElementIdMap,
			String batchId, final HttpServletRequest request) {
		if (ims != null) {
			List<Object> mediaInfoList = new ArrayList<Object>();
			for (InscribeMediaRecord im : ims) {
				Map<String, Object> mediaInfo = new HashMap<String, Object>();
				//Add the id for bulk operations
				try {
					mediaInfo.put("id", im.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				mediaInfo.put("mediaId", String.valueOf(im.getMediaId()));
				mediaInfo.put("recordId", im.getRecordId());
				if (im.getMedia() != null) {
					// media types between image and book (exclusive) are shown with icons
					if (im.getMedia().getType() > ImageFile.MEDIA_TYPE_IMAGE && im.getMedia().getType() < ImageFile.MEDIA_TYPE_BOOK) {
						mediaInfo.put("urlSize0", request.getContextPath() + MediaFileUtil.getDefaultMediaExtIconUrl(im.getMedia().getFileExt()));
						mediaInfo.put("defaultUrl", request.getContextPath() + MediaFileUtil.getDefaultMediaTypeIconUrl(im.getMedia().getType()));
					}
					else {
						mediaInfo.put("urlSize0", im.getMedia().getUrlSize0());
					}
					mediaInfo.put("srcFileName", im.getMedia().getFileName());
					mediaInfo.put("batchElementId", batchElementIdMap.get(im.getMedia().getFileName()));
				}
				mediaInfo.put("batchId", batchId);
				mediaInfo.put("displayFieldValues", im.getFieldValueMap());
				
				//for Supplemental Element
				if (im.getSupplElementList() != null){
					List<Object> supplElementList = new ArrayList<Object>();
					for (MediaBatchElement mbe : im.getSupplElementList()){
						Map<String, Object> supplElement = new HashMap<String, Object>();
						supplElement.put("srcFileName", mbe.getSrcFileName());
						supplElement.put("googleCloudStatus", mbe.getGoogleCloudStatus());
						supplElement.put("batchElementId", mbe.getBatchElementId());
						supplElementList.add(supplElement);
					}
					mediaInfo.put("supplElementList", supplElementList);
				}				
				mediaInfoList.add(mediaInfo);
			}
			return mediaInfoList;
		}
		return null;
	}
	
	/**
	 * Checks if this media Item/ file name of the given batch is in the queue
	 */
	private boolean isItemInQueue(List<Map<String, String>> itemsInQueue, String batchId, String fileName){
		// An item matches only if both its file name and its batch id are exactly equal.
		if (itemsInQueue == null || itemsInQueue.size() == 0) return false;
		for (Map<String, String> item : itemsInQueue){
			if (item.get("fileName").equals(fileName) && item.get("batchId").equals(batchId)) return true;
		}
		return false;
	}
	
	@Autowired
	public void setMediaBatchService(MediaBatchService mediaBatchService) {
		this.mediaBatchService = mediaBatchService;
	}

	@Autowired
	public void setMediaProcessorService(MediaProcessorService mediaProcessorService) {
		this.mediaProcessorService = mediaProcessorService;
	}
	
	@Autowired
	public void setClientFileUploadService(ClientFileUploadService clientFileUploadService) {
		this.clientFileUploadService = clientFileUploadService;
	}
	
	@Autowired
	public void setMediaProcessorRunnerManager(MediaProcessorRunnerManager mediaProcessorRunnerManager){
		this.mediaProcessorRunnerManager = mediaProcessorRunnerManager;
	}
	@Autowired
	public void setAuthorityBatchService(AuthorityBatchService authorityBatchService){
		this.authorityBatchService = authorityBatchService;
	}
}
