/*
 * Serves the uploader's book-batch pages and actions as a Spring MVC controller. It picks or
 * creates a book batch, renders one batch with its records and its incomplete or queued elements,
 * and handles renaming, deletes, validation, file upload and book processing. Uploads go under a
 * per-batch temp folder below the processor queue directory: page images go into an "images"
 * subfolder, zips are extracted, and book.properties supplies BookIdentifier and TotalPages. Each
 * book folder becomes a parent batch element, the book's elements are re-parented to it, and a
 * MediaProcessorRunner is queued on the shared runner manager. Most handlers are driven by session
 * state from SessionManager, and the responses are view names, redirects, or JSON rendered by
 * JsonView.
 */
package com.talrabex.uploader.control;

import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.processor.MediaProcessorRunner;
import com.talrabex.uploader.processor.MediaProcessorRunnerManager;
import com.talrabex.uploader.service.AuthorityBatchService;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.service.MediaProcessorService;
import com.talrabex.uploader.servlet.view.JsonView;
import com.talrabex.uploader.util.MediaBatchUtil;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.LunaCollectionId;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;
import com.lunaimaging.util.lasdocbuilder.processors.ImageProcessor;
import com.lunaimaging.util.lasdocbuilder.processors.Jp2Processor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handle requests to the BookUpload page.
 */
@Controller
public class BookUploadController implements MessageSourceAware {

	private MediaBatchService mediaBatchService = null;
	private MediaProcessorRunnerManager mediaProcessorRunnerManager = null;
	private MediaProcessorService mediaProcessorService = null;
	private AuthorityBatchService authorityBatchService = null;
	private MessageSource messageSource;
	/**
	 * Platform separator used to join the queue directory, "temp", the batch id and "images" into
	 * temp paths.
	 */
	public static final String SEP = System.getProperty("file.separator");
	public static final String JSON = "application/json";
	public static final int BUF_SIZE = 4096;
	/**
	 * Caps how many collection fields become default display columns when the session holds no
	 * usable field selection.
	 */
	private static final int MAX_NUM_DISPLAY_FIELDS = 4;

	/**
	 * Both extension lists are read once, when the class loads, from fresh processor instances;
	 * getSupportedExt merges them into the list used to decide which uploads are page images.
	 */
	private static final Vector<String> jp2ImageExt = new Jp2Processor().getSupportedExtensions();
	private static final Vector<String> imageExt = new ImageProcessor().getSupportedExtensions();
	/**
	 * Static lazy cache shared by every controller instance; it stays null until the first
	 * getSupportedExt call fills it.
	 */
	private static Vector<String> supportedBookImageExt = null;

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Orders page base names by their integer value, so "0002" sorts before "0010" whatever the
	 * zero padding. It returns 1 whenever the left value is not smaller. It is used only after
	 * validateBookInternalFiles has checked with StringUtils.isNumeric that every name is numeric.
	 */
	private class FilenameNumericComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) throws NumberFormatException {
			if (Integer.parseInt(o1) < Integer.parseInt(o2))
				return -1;
			else
				return 1;

		}
	}

	/**
	 * Builds the union on first use, ordinary image extensions first and then the JPEG 2000 ones,
	 * and returns the same cached Vector on every later call. Callers only read it, through
	 * FilenameUtils.isExtension.
	 */
	private synchronized Vector<String> getSupportedExt() {
		if (BookUploadController.supportedBookImageExt == null) {
			BookUploadController.supportedBookImageExt = new Vector<>();
			BookUploadController.supportedBookImageExt.addAll(BookUploadController.imageExt);
			BookUploadController.supportedBookImageExt.addAll(BookUploadController.jp2ImageExt);
		}

		return BookUploadController.supportedBookImageExt;
	}

	/**
	 * Gets the last book batch created or creates a new one
	 *
	 * @param request
	 *            httpServletRequest {@link HttpServletRequest}
	 * @return ModelAndView object.
	 */
	@RequestMapping(value = "/book/batch", method = RequestMethod.GET)
	public ModelAndView getBook(HttpServletRequest request) {
		// validateCollectionInContext fails when the session has no collection or holds the
		// "DEFAULT~0~0" id, and both cases go back to the collection list.
		if (!this.validateCollectionInContext(request)) {
			return new ModelAndView("redirect:/collections.htm");
		}

		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		String collectionId = SessionManager.getCollectionInContext(request);
		// A null list means the user has no book batch in this collection yet, so the request is
		// sent on to the create endpoint.
		List<MediaBatch> batches = this.mediaBatchService.getBookBatches(collectionId, (String)username);
		this.logger.info(">>>>>>>>>>>>>>getBook ");
		if (batches == null) {
			// Create a new one and let it redirect to that one.
			return new ModelAndView("redirect:/book/batch/create");
		}

		// let's get the latest one.
		long max = -1;
		// Picks the highest batch id as the latest. For ids 3, 7 and 5 the loop keeps 7 and
		// redirects to /book/batch/7. An empty but non-null list leaves max at -1 and redirects to
		// /book/batch/-1.
		for (MediaBatch mb : batches) {
			if (max == -1 || mb.getBatchId() > max) {
				max = mb.getBatchId();
			}
		}

		return new ModelAndView("redirect:/book/batch/" + max);

	}

	/**
	 * Gets a single book batch.
	 *
	 * @param batchId
	 *            Id of the batch.
	 * @param request
	 *            httpServletRequest {@link HttpServletRequest}
	 * @return a valid ModelAndView object.
	 */
	@RequestMapping(value = "/book/batch/{Id}", method = RequestMethod.GET)
	public ModelAndView getBookBatch(@PathVariable("Id") Long batchId, HttpServletRequest request) {
		this.logger.info(">>>>>>>>>>>>>>>>> getBook batch " + batchId);
		ModelAndView mv = new ModelAndView("books");
		// Stores the batch id in the session. doUpload compares its batchId parameter with this
		// value, so uploads are accepted only for the batch last opened here or touched by one of
		// the delete handlers.
		SessionManager.setBatchInContext(request, batchId);
		SessionManager.setCurrentAuthority(request, null);
		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		String collectionId = SessionManager.getCollectionInContext(request);
		String selectedFieldString = SessionManager.getDisplayFields(request);
		Map<String, String> collectionFields = SessionManager.getCollectionFields(request);
		Boolean bAutoEnableMedia = SessionManager.getAutoEnableMedia(request, true);
		Boolean bAutoEnableRecord = SessionManager.getAutoEnableRecord(request, true);
		String sAutoLinkField = SessionManager.getAutoLinkField(request);
		Integer iAutoLinkOption = SessionManager.getAutoLinkOption(request);
		Boolean bUploadSource = SessionManager.getUploadSource(request);
		Collection thisCollection = SessionManager.getThisCollection(request);
		mv.addObject("autoEnableMedia", bAutoEnableMedia);
		mv.addObject("autoEnableRecord", bAutoEnableRecord);
		mv.addObject("autoLinkField", sAutoLinkField);
		mv.addObject("autoLinkOption", iAutoLinkOption);
		// The session's upload-source flag wins. Without it the collection's own setting is used,
		// and if there is no collection either, the "isUploadSource" attribute is left out.
		if (bUploadSource == null) {
			if (thisCollection != null)
				mv.addObject("isUploadSource", thisCollection.getIsUploadSource());
		}
		else {
			mv.addObject("isUploadSource", bUploadSource);
		}
		// Runs after several attributes were already added to mv; the redirect discards them.
		if (collectionId == null || collectionFields == null) {
			return new ModelAndView("redirect:/collections.htm");
		}

		if (collectionFields != null) {
			mv.addObject("collectionFields", collectionFields);
		}

		Map<String, String> displayFieldsMap = new LinkedHashMap<>();
		List<String> displayFields = new ArrayList<>();

		// The literal "null,null,null,null" counts as no selection. The first four collection
		// fields, in the map's iteration order, become the columns and are saved back to the
		// session. For example, fields title, creator, date, subject and filename give
		// "title,creator,date,subject".
		if ((selectedFieldString == null) || StringUtils.isBlank(selectedFieldString) || StringUtils.equals(selectedFieldString, "null,null,null,null")) {
			int count = 0;
			selectedFieldString = "";

			// display first four available fields.
			for (Map.Entry<String, String> entry : collectionFields.entrySet()) {
				if (count >= BookUploadController.MAX_NUM_DISPLAY_FIELDS) break;

				displayFieldsMap.put(entry.getKey(), entry.getValue());
				displayFields.add(entry.getKey());
				if (count > 0) {
					selectedFieldString += ",";
				}
				selectedFieldString += entry.getKey();
				count++;
			}

			SessionManager.setDisplayFields(request, selectedFieldString);
		}
		else {
			// A saved selection is split on commas, and each key's label is looked up in
			// collectionFields. A key the collection no longer has maps to a null label but still
			// becomes a column.
			String[] tmp = StringUtils.split(selectedFieldString, ',');
			if (tmp != null) {
				for (String s : tmp) {
					displayFieldsMap.put(s, collectionFields.get(s));
					displayFields.add(s);
				}
			}
		}

		// get the batch information.
		MediaBatch batch = this.mediaBatchService.getMediaBatchById(batchId.toString(), collectionId, (String)username);
		// Only an existing book-type batch with a non-negative id is rendered. Anything else,
		// including the -1 id that getBook can produce, returns to the collection list.
		if ((collectionId == null) || (batch == null) || (batch.getBatchId() < 0) || (batch.getBatchType() != MediaBatch.BATCH_TYPE_BOOK)) {
			return new ModelAndView("redirect:/collections.htm");
		}

		Map<String, Long> batchElementIdMap = new HashMap<>();
		List<MediaBatchElement> incompleteElements = new ArrayList<>();
		List<MediaBatchElement> queuedElements = new ArrayList<>();
		List<InscribeMediaRecord> records = this.mediaBatchService.getRecordsByBatch(batchId.toString(), collectionId, selectedFieldString, 0, -1);
		// Snapshot of the processor queue. Each item is a map that isItemInQueue reads through its
		// "fileName" and "batchId" keys.
		List<Map<String, String>> itemsInQueue = this.mediaProcessorRunnerManager.getItemsInQueue();

		// Sorts elements into buckets. Status 0 and still queued makes an element queued, whether
		// it is a child or not. Status 0 and not queued makes a top-level element (id equal to its
		// parent id) incomplete. Status 2, which doUpload and doProcess set on failed books, also
		// makes a top-level element incomplete. batchElementIdMap is keyed by source file name, so
		// a duplicate name keeps the id seen last.
		if (batch.getBatchElements() != null) {
			for (MediaBatchElement mbe : batch.getBatchElements()) {
				batchElementIdMap.put(mbe.getSrcFileName(), mbe.getBatchElementId());

				if (mbe.getElementStatus() == 0) {
					if (this.isItemInQueue(itemsInQueue, batchId.toString(), mbe.getSrcFileName())) {
						queuedElements.add(mbe);
					} else if (mbe.getBatchElementId() == mbe.getParentElementId()) {
						incompleteElements.add(mbe);
					}

				} else if ((mbe.getElementStatus() == 2)) {
					if (mbe.getBatchElementId() == mbe.getParentElementId()) {
						incompleteElements.add(mbe);
					}
				}
			}
		}

		List<MediaBatch> batches = null;
		String userId = null;

		if (!new LunaCollectionId(collectionId).isValidCollection() && (SessionManager.getAuthenticatedEntity(request) != null)) {
			userId = String.valueOf(SessionManager.getAuthenticatedEntity(request).getId());
		}

		// The batch list for the page is fetched again and sorted newest first when present; a
		// null result is passed to the view as is.
		batches = this.mediaBatchService.getBookBatches(collectionId, (String)username);
		if (batches != null)
			batches = MediaBatchUtil.sortDesc(batches);

		// get the collection name
		String collectionName = this.mediaBatchService.getCollectionName(collectionId);

		int recordCount = this.mediaBatchService.getRecordCountByBatchId(batchId.toString(), collectionId);
		int processedMediaCount = this.mediaBatchService.getMediaResultCountByBatchId(batchId.toString(), collectionId);
		// Gives SessionManager the full collection list from the service; the result is what the
		// page offers for switching collections.
		List<Collection> collections = SessionManager.getCollectionsInContext(request, this.mediaProcessorService.getCollectionList());

		int queuedItemCount = this.mediaProcessorRunnerManager.getItemCountInQueue();

		// get the batch element count;
		int batchElementCount = 0;
		// For book batches only top-level elements count, so a 300-page book adds 1, not 301.
		// Non-book batches count every element.
		if (batch != null) {
			if (!batch.isBookBatch())
				batchElementCount = batch.getBatchElements().size();
			else {
				for (MediaBatchElement mbe : batch.getBatchElements()) {
					if (mbe.getBatchElementId() == mbe.getParentElementId()) {
						batchElementCount++;
					}
				}
			}
		}

		String allowedFileExtensions = this.mediaBatchService.getAllowedFileExtensions((String)username);
		// Turns the user's semicolon list into a regex literal for the client. For example
		// "jpg;tif" becomes "/(\.|\/)(csv|xls|xml|mrc|jpg|tif)$/i", so the four data-file types
		// are always accepted.
		if ((allowedFileExtensions != null) && StringUtils.isNotBlank(allowedFileExtensions))
			allowedFileExtensions = "/(\\.|\\/)(csv|xls|xml|mrc|" + StringUtils.replace(allowedFileExtensions, ";", "|") + ")$/i";

		// With no auto-link field in the session, a displayed column named "filename" in any
		// letter case becomes the default. The model value added near the end of this method
		// reflects this choice and replaces the earlier "autoLinkField" entry.
		if (SessionManager.getAutoLinkField(request) == null) {
			for (String s : displayFields) {
				if (s.equalsIgnoreCase("filename")) {
					SessionManager.setAutoLinkField(request, s);
				}
			}
		}
		// A negative option means none was chosen; the batch-media linking option becomes the
		// session default.
		if (SessionManager.getAutoLinkOption(request) < 0) {
			SessionManager.setAutoLinkOption(request, MediaProcessorRunner.LINKING_OPTION_BATCH_MEDIA);
		}

		// The authority list is loaded only for users with read or edit authority permission on
		// this collection.
		if (subject.isPermitted("read:authority:" + collectionId) || subject.isPermitted("edit:authority:" + collectionId)) {
			LinkedHashMap<String, String> authorityList = this.authorityBatchService.getAuthorityList(collectionId, null);
			mv.addObject("authorityList", authorityList);
		}

		mv.addObject("displayFieldsMap", displayFieldsMap);
		mv.addObject("displayFields", displayFields);
		mv.addObject("batchId", batchId);
		mv.addObject("thisBatch", batch);
		mv.addObject("batchElementIdMap", batchElementIdMap);
		mv.addObject("batchList", batches);
		mv.addObject("collectionId", SessionManager.getCollectionInContext(request));
		mv.addObject("recordList", records);
		mv.addObject("collectionName", collectionName);
		mv.addObject("batchElementCount", batchElementCount);
		mv.addObject("processedMediaCount", processedMediaCount);
		mv.addObject("recordCount", recordCount);
		mv.addObject("queuedItemCount", queuedItemCount);
		mv.addObject("collectionList", collections);
		mv.addObject("allowedFileExtensions", allowedFileExtensions);
		mv.addObject("incompleteElements", incompleteElements);
		mv.addObject("queuedElements", queuedElements);
		// Re-added after the defaults above were applied, replacing the values put into the model
		// at the start of the method.
		mv.addObject("autoLinkField", SessionManager.getAutoLinkField(request));
		mv.addObject("autoLinkOption", SessionManager.getAutoLinkOption(request));
		// True only for the "DEFAULT~0~0" collection id.
		mv.addObject("isIMI", StringUtils.equals(collectionId, "DEFAULT~0~0"));
		mv.addObject("isBookBatch", true);
		return mv;
	}

	/**
	 * Creates a new book batch.
	 *
	 * @param request
	 *            httpServletRequest {@link HttpServletRequest}
	 * @return a redirect to the newly created batch.
	 */
	@RequestMapping(value = "/book/batch/create", method = RequestMethod.GET)
	public ModelAndView createBatch(HttpServletRequest request) {
		this.logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> inside create book batch");
		String collectionId = SessionManager.getCollectionInContext(request);
		// The new batch is created for the collection in the session and the browser is redirected
		// to its id. No user is passed here.
		String newBatchId = this.mediaBatchService.createBookBatch(collectionId);
		return new ModelAndView("redirect:/book/batch/" + newBatchId);
	}

	/**
	 * Modifies the name of the batch.
	 *
	 * @param batchId
	 *            Id of the batch.
	 * @param request
	 *            httpServletRequest {@link HttpServletRequest}
	 * @return a redirect to the batch with the modified name.
	 */
	@RequestMapping(value = "/book/batch/edit/name/{Id}", method = RequestMethod.POST)
	public ModelAndView changeBatchName(@PathVariable("Id") String batchId, HttpServletRequest request) {
		String collectionId = SessionManager.getCollectionInContext(request);
		if (collectionId == null) {
			return new ModelAndView("redirect:/collections.htm");
		}

		// The new name comes from the "batchName" form field and goes to the service unchecked, so
		// a missing field arrives there as null.
		String newBatchName = request.getParameter("batchName");
		this.mediaBatchService.changeBatchName(newBatchName, collectionId, batchId);

		return new ModelAndView("redirect:/book/batch/" + batchId);
	}

	/**
	 * Deletes the single book batch by a valid batchId.
	 *
	 * @param batchId
	 *            Id of the batch.
	 * @param request
	 *            httpServletRequest {@link HttpServletRequest}
	 * @param response
	 *            httpServletResponse {@link HttpServletResponse}
	 * @return JSON with the book batch URL on success, otherwise the URL of this batch.
	 */
	@RequestMapping(value = "/book/batch/{Id}", method = RequestMethod.DELETE)
	public ModelAndView deleteBatch(@PathVariable("Id") Long batchId, @RequestParam(value = "deleteTarget", required = false) String deleteTarget, HttpServletRequest request, HttpServletResponse response) {
		this.logger.info("Deleting batch");
		SessionManager.setBatchInContext(request, batchId);
		String collectionId = SessionManager.getCollectionInContext(request);
		if (collectionId == null) {
			return new ModelAndView("redirect:/collections.htm");
		}

		boolean isPermitted = false;
		// Permission depends on deleteTarget. "Record" needs delete:entity and "Media" needs
		// delete:media. "xMediaRec" needs both, or is narrowed to the single target whose
		// permission the user holds. Any other value, including null, leaves isPermitted false.
		if ("Record".equalsIgnoreCase(deleteTarget)) {
			isPermitted = SecurityUtils.getSubject().isPermitted("delete:entity:" + collectionId);
		}
		else {
			if ("Media".equalsIgnoreCase(deleteTarget)) {
				isPermitted = SecurityUtils.getSubject().isPermitted("delete:media:" + collectionId);
			}
			else {
				if ("xMediaRec".equalsIgnoreCase(deleteTarget)) {
					boolean isRecordDeletePermitted = SecurityUtils.getSubject().isPermitted("delete:entity:" + collectionId);
					boolean isMediaDeletePermitted = SecurityUtils.getSubject().isPermitted("delete:media:" + collectionId);

					if (isRecordDeletePermitted && isMediaDeletePermitted) {
						isPermitted = true;
					}
					else {
						if (isRecordDeletePermitted) {
							isPermitted = true;
							deleteTarget = "Record";
						}
						else {
							if (isMediaDeletePermitted) {
								isPermitted = true;
								deleteTarget = "Media";
							}
						}
					}
				}
			}
		}

		// The JSON body is a URL for the client to open next: the batch list after a successful
		// delete, and this same batch after a failure or a refusal.
		if (isPermitted) {
			boolean isSuccess = this.mediaBatchService.deleteMediaBatch(batchId.toString(), collectionId, null, deleteTarget);
			if (isSuccess) {
				return JsonView.Render("/uploader/book/batch", request, response);
			}
			else {
				return JsonView.Render("/uploader/book/batch/" + batchId, request, response);
			}
		}
		else {
			return JsonView.Render("/uploader/book/batch/" + batchId, request, response);
		}
	}

	/**
	 * Deletes a child of a book batch.
	 *
	 * @param batchId
	 *            Id of the batch.
	 * @param mediaId
	 *            Id of the media.
	 * @param request
	 *            httpServletRequest {@link HttpServletRequest}
	 * @param response
	 *            httpServletResponse {@link HttpServletResponse}
	 * @return a redirect to the book batch that it belongs to.
	 */
	@RequestMapping(value = "/book/{mediaId}/batch/{batchId}", method = RequestMethod.DELETE)
	public ModelAndView deleteBatchElement(@PathVariable("batchId") Long batchId, @PathVariable("mediaId") Long mediaId, HttpServletRequest request, HttpServletResponse response) {
		this.logger.info("Deleting batch element");
		SessionManager.setBatchInContext(request, batchId);

		Subject subject = SecurityUtils.getSubject();
		String collectionId = SessionManager.getCollectionInContext(request);
		if (collectionId == null) {
			return new ModelAndView("redirect:/collections.htm");
		}

		// Without delete:media nothing is deleted, but the same JSON URL is returned, so the
		// client cannot tell a refusal from a success.
		if (subject.isPermitted("delete:media:" + collectionId)) {
			this.mediaBatchService.deleteMediaById(collectionId, mediaId.toString());
		}

		return JsonView.Render("/uploader/book/batch/" + batchId, request, response);
	}

	/**
	 * Deletes an incomplete element of a book batch together with its source file.
	 *
	 * @param batchId
	 *            Id of the batch.
	 * @param elementId
	 *            Id of the child element.
	 * @param request
	 *            httpServletRequest {@link HttpServletRequest}
	 * @param response
	 *            httpServletResponse {@link HttpServletResponse}
	 * @return a redirect to the current bookbatch.
	 */
	@RequestMapping(value = "/book/batch/{Id}/element/{elementId}", method = RequestMethod.DELETE)
	public ModelAndView deleteIncompleteElement(@PathVariable("Id") Long batchId, @PathVariable("elementId") Long elementId, HttpServletRequest request, HttpServletResponse response) {
		SessionManager.setBatchInContext(request, batchId);

		String collectionId = SessionManager.getCollectionInContext(request);
		if (collectionId == null) {
			return new ModelAndView("redirect:/collections.htm");
		}

		if (SecurityUtils.getSubject().isPermitted("delete:media:" + collectionId)) {
			// The element is looked up first so its source file can be removed from disk before
			// the database row goes. The result of file.delete is ignored, and when no element
			// matches only the service delete runs.
			MediaBatch bookBatch = this.mediaBatchService.getMediaBatchById(batchId.toString(), collectionId, SessionManager.getUsername(request));
			MediaBatchElement batchElement = MediaBatchUtil.getBatchElementById(elementId, bookBatch);
			if (batchElement != null) {
				File file = new File(batchElement.getSrcFilePath());
				file.delete();
			}
			this.mediaBatchService.deleteMediaBatchElement(batchId.toString(), elementId.toString(), collectionId);
		}

		return JsonView.Render("/uploader/book/batch/" + batchId, request, response);
	}

	/**
	 * Shows the book upload form.
	 * 
	 * @param batchId
	 *            Id of the batch.
	 * @param collectionId
	 *            Id of the collection.
	 * @return a ModelAndView object.
	 */
	@RequestMapping(value = "/upload/book", method = RequestMethod.GET)
	public ModelAndView uploadForm(@RequestParam(value = "batchId", required = true, defaultValue = "") String batchId, @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId) {

		// Renders the upload form with the two ids. Both default to empty strings when the request
		// omits them.
		ModelAndView mv = new ModelAndView("upload");
		mv.addObject("batchId", batchId);
		mv.addObject("collectionId", collectionId);
		return mv;
	}

	/**
	 * Basic validation of the uploaded files that are part of a book.
	 *
	 * @param batchId
	 *            Id of the batch.
	 * @param request
	 *            httpServletRequest {@link HttpServletRequest}
	 * @param response
	 *            httpServletResponse {@link HttpServletResponse}
	 * @return JSON with the validation result.
	 */
	@RequestMapping(value = "/validate/book/batch/{batchId}", method = RequestMethod.POST)
	public Object validateBook(@PathVariable("batchId") String batchId, HttpServletRequest request, HttpServletResponse response) {

		Subject subject = SecurityUtils.getSubject();
		String collectionId = SessionManager.getCollectionInContext(request);
		Map<String, Object> toReturn = new HashMap<>();
		// Retrieve the file names and element ids which are being validated.
		String[] fileNames = request.getParameterValues("filesBeingProcessed");
		String[] elementIds = request.getParameterValues("elementIdsBeingProcessed");

		boolean isZipBook = false;
		boolean isPdfBook = false;
		boolean isMultiplePdfBooks = false;
		boolean isMultipleZipFiles = false;

		if (fileNames != null && elementIds != null) {
			try {
				MediaBatchElement batchElement = null;
				MediaBatch bookBatch = this.mediaBatchService.getMediaBatchById(batchId.toString(), collectionId, SessionManager.getUsername(request));
				// Handle the case when user uploaded a folder
				if (fileNames.length == 1 && StringUtils.isEmpty(FilenameUtils.getExtension(fileNames[0]))) {
					// Files having no extension indicate client supports directory upload
					if (fileNames.length == 1 && (bookBatch != null) && StringUtils.isEmpty(FilenameUtils.getExtension(fileNames[0]))) {
						// A directory has been uploaded, check for the element status in the batch element and return
						// true/false
						batchElement = MediaBatchUtil.getBatchElementByName(fileNames[0], bookBatch);
						if (batchElement.getBatchElementId() == batchElement.getParentElementId()) {
							toReturn.put("validZip", true);
						}

					}
				} else {

					// A single zip file is being uploaded.
					if (fileNames.length == 1 && FilenameUtils.isExtension(fileNames[0], "zip")) {
						isZipBook = true;
					} else if ((fileNames.length <= 2)
							&& ((fileNames.length == 2 && (FilenameUtils.isExtension(fileNames[0], "pdf") || FilenameUtils.isExtension(fileNames[1], "pdf"))) || (fileNames.length == 1 && FilenameUtils.isExtension(fileNames[0], "pdf")))) {
						isPdfBook = true;
					} else {
						for (int i = 0; i < fileNames.length; i++) {
							if (fileNames[i].equalsIgnoreCase("book.properties")) {
								// A non-numeric element id throws here and ends in the generic
								// invalid-book error from the outer catch.
								batchElement = MediaBatchUtil.getBatchElementById(Integer.parseInt(elementIds[i]), bookBatch);
								break;
							}
						}
					}

					// Reached for zip and pdf drops, since their branches never search for
					// book.properties, and for other drops that lack that file.
					if (batchElement == null) {
						// Check if the client dropped multiple pdf files
						for (int i = 0; i < fileNames.length; i++) {
							if (!FilenameUtils.isExtension(fileNames[i], "pdf") && StringUtils.isNotEmpty(FilenameUtils.getExtension(fileNames[i]))) {
								isMultiplePdfBooks = false;
								break;
							} else {
								if (fileNames.length == 1) {
									batchElement = MediaBatchUtil.getBatchElementByName(fileNames[0], bookBatch);
									if (batchElement.getElementStatus() == 2) {
										toReturn.put("error", this.messageSource.getMessage("batch.book.error.invalid.pdf", null, Locale.US));
										toReturn.put("valid", false);
									}
								} else {
									// Multiple pdf books are being uploaded.
									isMultiplePdfBooks = true;
								}
							}

						}

						// Process multiple zip files, and book folders
						if (!isMultiplePdfBooks) {
							// Check if the client dropped multiple Zip files
							for (int i = 0; i < fileNames.length; i++) {
								if (!FilenameUtils.isExtension(fileNames[i], "zip") && StringUtils.isNotEmpty(FilenameUtils.getExtension(fileNames[i]))) {
									isMultipleZipFiles = false;
									break;
								} else {
									if (fileNames.length == 1) {
										batchElement = MediaBatchUtil.getBatchElementByName(fileNames[0], bookBatch);
										if (batchElement.getElementStatus() == 2) {
											toReturn.put("error", this.messageSource.getMessage("batch.book.error.invalid.pdf", null, Locale.US));
											toReturn.put("valid", false);
										}
									} else {
										// Multiple zip files are being uploaded.
										isMultipleZipFiles = true;
									}
								}

							}
						}

						// None of the four shapes matched, so the drop is neither a book folder
						// nor a set of book archives, and book.properties is reported missing.
						if (!isZipBook && !isPdfBook && !isMultiplePdfBooks && !isMultipleZipFiles) {
							// Validate only if it's not a zip of book folders or multiple book folders.
							toReturn.put("error", this.messageSource.getMessage("batch.book.error.bookProperties.missing", null, Locale.US));
							toReturn.put("valid", false);
						} else {
							// A single zip is valid when the batch holds an element named
							// book.properties. If only the zip's own element exists, the zip is
							// reported invalid; if neither exists, book.properties is reported
							// missing. The pdf and multi-file shapes add nothing here.
							if (isZipBook) {
								// Validate only if the zip file contains book.properties
								batchElement = MediaBatchUtil.getBatchElementByName("book.properties", bookBatch);
								if (batchElement == null) {
									batchElement = MediaBatchUtil.getBatchElementByName(fileNames[0], bookBatch);
									if (batchElement == null) {
										toReturn.put("error", this.messageSource.getMessage("batch.book.error.bookProperties.missing", null, Locale.US));
										toReturn.put("valid", false);
									} else {
										toReturn.put("error", this.messageSource.getMessage("batch.book.error.invalid.zip", null, Locale.US));
										toReturn.put("valid", false);
									}

								} else {
									toReturn.put("validZip", true);
								}
							}
						}
					} else {

						// Load the book properties file.
						File bookPropertiesFile = new File(batchElement.getSrcFilePath());
						Properties bookProperties = new Properties();
						FileInputStream bookFileIs = null;
						try {
							bookFileIs = new FileInputStream(bookPropertiesFile);
							bookProperties.load(bookFileIs);
						} catch (Exception e) {
							this.logger.error("Error while loading book properties  ", e);
						} finally {
							if (bookFileIs != null) {
								try {
									bookFileIs.close();
								} catch (Exception ie) {

								}
							}
						}

						// The images folder is expected next to book.properties.
						File bookImageFolder = new File(bookPropertiesFile.getParent(), "images");
						// Validate if the page count matches the total book images.
						int pageCount = this.getBookPageCount(bookProperties);
						String imageFiles[] = null;
						int totalImageFiles = 0;
						if (bookImageFolder.exists()) {
							imageFiles = bookImageFolder.list();
							totalImageFiles = imageFiles.length;
						}
						if ((imageFiles == null) || (totalImageFiles != pageCount)) {
							toReturn.put("error", this.messageSource.getMessage("batch.book.error.invalid.pageCount", new String[] { String.valueOf(pageCount), String.valueOf(totalImageFiles) }, Locale.US));
							toReturn.put("valid", false);
						} else {
							// After the count matches, the file names and page sequence are
							// checked in the folder that holds images.
							String bookValidationResult = this.validateBookInternalFiles(bookImageFolder.getParent(), pageCount);
							if (bookValidationResult != null) {
								toReturn.put("error", bookValidationResult);
								toReturn.put("valid", false);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception in the checks becomes the generic invalid-book error rather than
				// an HTTP failure.
				this.logger.error("Error while validating the book", e);
				toReturn.put("error", this.messageSource.getMessage("batch.book.error.invalid", null, Locale.US));
				toReturn.put("valid", false);
			}
		}
		// An empty map means no problem was found. "valid" is only ever set to false, and
		// "validZip" only to true.
		return JsonView.Render(toReturn, request, response);
	}

	/**
	 * handle the uploaded request
	 * 
	 * @param batchId
	 *            Id of the batch.
	 * @param collectionId
	 *            Id of the collection.
	 * @param request
	 * @return JSON response of the file upload
	 * @throws IOException
	 */
	@RequestMapping(value = "/upload/book", method = RequestMethod.POST)
	public Object doUpload(@RequestParam(value = "batchId", required = true, defaultValue = "") String batchId, @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId, @RequestParam(value = "mappingRecordId", required = true, defaultValue = "") String mappingRecordId, HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		Subject subject = SecurityUtils.getSubject();
		Object toReturn = "";
		Boolean bRecordAutoEnabled = false;
		Boolean bMediaAutoEnabled = false;
		String username = SessionManager.getUsername(request);
		// An authenticated entity must be in the session; its id is passed to every runner queued
		// by this request.
		String uid = String.valueOf(SessionManager.getAuthenticatedEntity(request).getId());

		bRecordAutoEnabled = SessionManager.getAutoEnableRecord(request, true);
		bMediaAutoEnabled = SessionManager.getAutoEnableMedia(request, true);
		String autoLinkField = SessionManager.getAutoLinkField(request);
		int linkOption = SessionManager.getAutoLinkOption(request);

		// Refuse the request when it does not match the batch and collection in the session.
		if (!StringUtils.equalsIgnoreCase(String.valueOf(SessionManager.getBatchInContext(request)), batchId) || !StringUtils.equalsIgnoreCase(SessionManager.getCollectionInContext(request), collectionId)) {
			this.logger.error("Error: Invalid collectionId or batchId, Batch ID=" + batchId + " Collection ID=" + collectionId);
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return JsonView.Render(null, request, response);
		}

		MediaBatch mediaBatch = this.mediaBatchService.getMediaBatchById(batchId, collectionId, username);
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		// Per-batch staging folder. With queue directory /q and batch 42 the books land in
		// /q/temp/42 and the page images in /q/temp/42/images. doProcess later reads the same
		// path.
		String bookTempPath = this.mediaProcessorRunnerManager.getQueueFileDir() + BookUploadController.SEP + "temp" + BookUploadController.SEP + batchId;
		String bookImagesTempPath = bookTempPath + BookUploadController.SEP + "images";
		boolean imgDirCreated = false;
		new File(bookTempPath).mkdirs();

		// A request without multipart content gets a null JSON body, though the staging folder has
		// already been created.
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
			// Files are grouped by form field name. Each file yields one result map, and toReturn
			// is reset to the full list after each group.
			MultiValueMap<String, MultipartFile> map = multipartRequest.getMultiFileMap();
			List<Map<String, String>> jsonObjects = new ArrayList<>();
			if (map != null) {
				Iterator<String> iter = map.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					List<MultipartFile> fileList = map.get(key);

					// For each item in this group of files.
					for (MultipartFile mpf : fileList) {
						Map<String, String> uploadResult = new HashMap<>();
						String filename = mpf.getOriginalFilename();

						// delimited text file.
						if (FilenameUtils.isExtension(mpf.getOriginalFilename().toLowerCase(), new String[] { "csv", "xls", "xml", "mrc" }) && ((!FilenameUtils.isExtension(mpf.getOriginalFilename().toLowerCase(), "xml")) || (!FilenameUtils.getBaseName(mpf.getOriginalFilename().toLowerCase()).endsWith("_text")))) {
							// resolveInFolder throws IOException for a name that resolves outside
							// the folder. The exception is not caught here, so it ends the whole
							// request.
							File localFile = BookUploadController.resolveInFolder(bookTempPath, mpf.getOriginalFilename());
							mpf.transferTo(localFile);
							// if we get some data files.
							uploadResult.put("isDataFile", "true");
							jsonObjects.add(uploadResult);
							// Without create:entity the file stays stored and listed in the
							// response, but no runner is queued to import it.
							if (!subject.isPermitted("create:entity:" + collectionId)) {
								// do nothing for now.
								continue;
							}

							MediaProcessorRunner mpr = new MediaProcessorRunner();

							mpr.init(batchId, collectionId, localFile, bookTempPath, false, linkOption, autoLinkField, bRecordAutoEnabled.booleanValue(), bMediaAutoEnabled.booleanValue(), username,
									uid, 0);

							// An interrupted queue insert is logged and the loop moves on to the
							// next file. The data file stays on disk.
							try {
								this.mediaProcessorRunnerManager.addItemToQueue(mpr);
							} catch (InterruptedException e) {
								// log and go on with the next file.
								this.logger.error("Could not add item to queue", e);
							}
							continue;
						} else {
							// we have a normal image.

							// In case the batch already contains the element.
							if (MediaBatchUtil.containsBatchElement(mpf.getOriginalFilename(), mediaBatch)) {
								uploadResult.put("icon_class", "licon-error");
								uploadResult.put("error", mpf.getOriginalFilename() + " " + this.messageSource.getMessage("batch.item.already.exists", null, Locale.US));
								jsonObjects.add(uploadResult);
								toReturn = jsonObjects;
								continue;
							}

							File thisFile = null;
							// Create the folder only on the first book image upload.
							if (FilenameUtils.isExtension(filename.toLowerCase(), this.getSupportedExt())) {
								if (!imgDirCreated) {
									imgDirCreated = new File(bookImagesTempPath).mkdirs();
								}
								thisFile = BookUploadController.resolveInFolder(bookImagesTempPath, filename);
								mpf.transferTo(thisFile);
							} else {
								thisFile = BookUploadController.resolveInFolder(bookTempPath, filename);
								mpf.transferTo(thisFile);
							}

							try {
								// Each stored non-data file becomes a batch element.
								// addBookBatchElements returns a one-item list, which later
								// assignments to toReturn replace.
								toReturn = this.addBookBatchElements(batchId, collectionId, thisFile.getPath(), filename, username, uploadResult);
							} catch (Exception e) {
								this.logger.error("Error while uploading", e);
								uploadResult.put("icon_class", "licon-error");
								uploadResult.put("error", filename + " " + this.messageSource.getMessage("batch.error.updating.media.batch", null, Locale.US));
								jsonObjects.add(uploadResult);
								toReturn = jsonObjects;
								continue;
							}

							// Determine whether the uploaded file is a zip file.
							if (!FilenameUtils.isExtension(filename.toLowerCase(), this.getSupportedExt())) {
								int signature;
								try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(thisFile)))) {
									signature = in.readInt();
								}

								// Zip local file header signature "PK\3\4".
								if (signature == 1347093252) {
									// Extract the zip file.
									File bookTempFolder = new File(bookTempPath, thisFile.getName().substring(0, thisFile.getName().lastIndexOf(".")));
									this.extractZipFile(thisFile, bookTempFolder);
									thisFile.delete();

									// Validate the book
									String bookValidationResult = null;
									// A missing book.properties fails at once. With a
									// BookIdentifier, an images folder gets the full page check,
									// and without one the folder must contain <BookIdentifier>.pdf
									// or the pageCount error reports 0 found. With no identifier,
									// nothing fails here and the archive is handled below.
									Properties bookProperties = this.getBookProperties(bookTempFolder);
									String bookName = null;
									String originalBookName = null;
									// Check if the book properties file is present and valid.
									if (bookProperties == null) {
										bookValidationResult = this.messageSource.getMessage("batch.book.error.bookProperties.missing", null, Locale.US);
									} else {
										bookName = this.getBookIdentifier(bookProperties);
										this.logger.info(">>>>>>>>>>>>>>bookname = " + bookName);
										if (bookName != null) {

											// Check the integrity of the book
											File bookImageDir = new File(bookTempFolder, "images");
											if (bookImageDir.exists()) {
												bookValidationResult = this.validateBookInternalFiles(bookTempFolder.getPath(), this.getBookPageCount(bookProperties));
											} else {
												// Check that the pdf file exists
												File pdfBook = new File(bookTempFolder, bookName + ".pdf");
												if (!pdfBook.exists()) {
													// Book is neither available as images folder, nor as pdf
													bookValidationResult = this.messageSource.getMessage("batch.book.error.invalid.pageCount", new String[] { String.valueOf(this.getBookPageCount(bookProperties)), "0" }, Locale.US);
												}
											}
										}
									}
									// On failure the extracted folder is removed and the zip's
									// element is set to status 2, which getBookBatch lists as
									// incomplete. The method returns at once, so files later in
									// the request are not handled.
									if (bookValidationResult != null) {
										uploadResult.put("icon_class", "licon-error");
										uploadResult.put("error", bookValidationResult);
										jsonObjects.add(uploadResult);
										FileUtils.deleteDirectory(bookTempFolder);
										mediaBatch = this.mediaBatchService.getMediaBatchById(batchId, collectionId, username);
										MediaBatchElement thisBatchElement = MediaBatchUtil.getBatchElementByName(filename, mediaBatch);
										thisBatchElement.setElementStatus(2);
										this.mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);
										return JsonView.Render(jsonObjects, request, response);
									}

									// The folder is renamed to the BookIdentifier. If the rename
									// fails, for example because that folder already exists, the
									// extracted folder is processed and its name is shown instead.
									// The true flag makes processBook find the book's elements by
									// name.
									if (bookName != null) {
										originalBookName = bookName;
										// Rename the book directory to the book name specified in book.properties
										if (!bookName.equals(bookTempFolder.getName())) {
											File renamedBookFolder = new File(bookTempFolder.getParent(), bookName);
											if (!bookTempFolder.renameTo(renamedBookFolder)) {
												bookName = bookTempFolder.getName();
												uploadResult = this.processBook(batchId, collectionId, originalBookName, bookTempFolder, bookTempPath, linkOption, autoLinkField, bRecordAutoEnabled, bMediaAutoEnabled,
														username, uid, true);
											} else {
												uploadResult = this.processBook(batchId, collectionId, originalBookName, renamedBookFolder, bookTempPath, linkOption, autoLinkField, bRecordAutoEnabled,
														bMediaAutoEnabled, username, uid, true);
											}
										} else {
											uploadResult = this.processBook(batchId, collectionId, originalBookName, bookTempFolder, bookTempPath, linkOption, autoLinkField, bRecordAutoEnabled,
													bMediaAutoEnabled, username, uid, true);
										}
										uploadResult.put("thumbnail_url", "/uploader/resources/images/ajax-loader.gif");
										uploadResult.put("name", bookName);
									} else {
										// Reached when book.properties exists but has no
										// BookIdentifier. The pdf branch runs only when every
										// extracted entry has a pdf extension; an empty folder
										// leaves the flag false.
										File[] allFiles = bookTempFolder.listFiles();
										boolean isPdfZip = false;
										for (File eachFile : allFiles) {
											if (!FilenameUtils.isExtension(eachFile.getName(), "pdf")) {
												isPdfZip = false;
												break;
											}
											isPdfZip = true;
										}
										if (isPdfZip) {
											// Zip file contains only pdf books
											for (File eachFile : allFiles) {
												this.logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Processing the pdf : " + eachFile.getName() + " - "
														+ eachFile.getName().substring(0, eachFile.getName().lastIndexOf(".")));
												originalBookName = eachFile.getName();
												String bookname = eachFile.getName().substring(0, eachFile.getName().lastIndexOf("."));
												bookname = InsightUtilities.cleanFilename(bookname, true);
												File thisPdfDir = new File(bookTempFolder, bookname);
												FileUtils.moveFileToDirectory(eachFile, thisPdfDir, true);
												try {
													this.createBookProperties(thisPdfDir, bookname);
													uploadResult = this.processBook(batchId, collectionId, originalBookName, thisPdfDir, bookTempPath, linkOption, autoLinkField, bRecordAutoEnabled,
															bMediaAutoEnabled, username, uid);
													jsonObjects.add(uploadResult);
													toReturn = jsonObjects;
												} catch (Exception e) {
													this.logger.error(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Processing the pdf : " + eachFile.getName() + " failed ", e);
												}
											}

											return JsonView.Render(toReturn, request, response);
										}

									}

								}
							}
						}
						// Each file that reaches this point, whether a loose page image, pdf,
						// properties file or processed zip, gets its result entry here.
						jsonObjects.add(uploadResult);
					}
					toReturn = jsonObjects;
				}
			}

			return JsonView.Render(toReturn, request, response);
		} else {
			return JsonView.Render(null, request, response);
		}
	}

	/**
	 * handle a process command for books.
	 *
	 * @param batchId
	 *            Id of the batch.
	 * @param collectionId
	 *            Id of the collection.
	 * @param request
	 *            httpServletRequest {@link HttpServletRequest}
	 * @param response
	 *            httpServletResponse {@link HttpServletResponse}
	 */
	@RequestMapping(value = "/process/book", method = RequestMethod.POST)
	public Object doProcess(@RequestParam(value = "batchId", required = true, defaultValue = "") String batchId, @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		@SuppressWarnings("unused")
		Subject subject = SecurityUtils.getSubject();
		Map<String, String> uploadResult = null;
		List<Map<String, String>> jsonObjects = new ArrayList<>();
		Boolean bRecordAutoEnabled = false;
		Boolean bMediaAutoEnabled = false;
		String username = SessionManager.getUsername(request);

		bRecordAutoEnabled = SessionManager.getAutoEnableRecord(request, true);
		bMediaAutoEnabled = SessionManager.getAutoEnableMedia(request, true);
		String autoLinkField = SessionManager.getAutoLinkField(request);
		int linkOption = SessionManager.getAutoLinkOption(request);
		// Like doUpload, this needs an authenticated entity in the session and uses its id for the
		// queued runners.
		String uid = String.valueOf(SessionManager.getAuthenticatedEntity(request).getId());

		// Works on whatever earlier doUpload calls left in this batch's staging folder.
		String bookTempPath = this.mediaProcessorRunnerManager.getQueueFileDir() + BookUploadController.SEP + "temp" + BookUploadController.SEP + batchId;
		File tempBookFolder = new File(bookTempPath);

		// Rename the file name/folder names, that are not valid.
		this.fixFileNames(tempBookFolder);

		// Load the book properties file.
		Properties bookProperties = this.getBookProperties(tempBookFolder);
		String bookname = this.getBookIdentifier(bookProperties);
		this.logger.error("bookName = " + bookname);
		String originalBookname = bookname;
		int pageCount = this.getBookPageCount(bookProperties);

		File bookImageFolder = new File(tempBookFolder, "images");
		boolean isBookFolderCreated = false;
		File bookFolder = null;
		// The book folder name is the identifier with every character except letters, digits, dot
		// and hyphen replaced by "_", so "My Book #1" becomes "My_Book__1". mkdirs returns false
		// if the folder already exists, which switches the loose-file handling below.
		if (!StringUtils.isEmpty(bookname)) {
			bookname = bookname.replaceAll("[^a-zA-Z0-9.-]", "_");
			bookFolder = new File(bookTempPath + BookUploadController.SEP + bookname);
			isBookFolderCreated = bookFolder.mkdirs();
		}

		if (!bookImageFolder.exists()) {
			// Validate the pdf file by opening it
			File[] bookPdfFiles = tempBookFolder.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File f, String s) {
					return new File(f.getPath() + File.separator + s).isFile() && s.toLowerCase().endsWith("pdf");
				}
			});
			if ((bookPdfFiles != null) && (bookPdfFiles.length > 0)) {
				// Check if the current pdf file is a single pdf or multiple pdf files are being uploaded.
				boolean isMultiplePdfBooks = bookPdfFiles.length > 1;
				// If the book folder was just created, every loose file moves into it, pdfs and
				// book.properties alike. Otherwise only pdfs move, each into its own folder named
				// after its sanitized base name, and originalBookname becomes that pdf's file
				// name.
				for (File bookFile : tempBookFolder.listFiles()) {
					if (bookFile.isFile()) {
						if (isBookFolderCreated) {
							FileUtils.moveFile(bookFile, new File(bookFolder, bookFile.getName()));
						} else {
							if (!isBookFolderCreated && FilenameUtils.isExtension(bookFile.getName().toLowerCase(), "pdf")) {
								// Folder could not be created, might be a collision, hence process the pdf by creating a
								// new book folder
								bookFolder = new File(bookTempPath + BookUploadController.SEP + FilenameUtils.getBaseName(bookFile.getName()).replaceAll("[^a-zA-Z0-9.-]", "_"));

								bookFolder.mkdirs();
								originalBookname = bookFile.getName();
								FileUtils.moveFile(bookFile, new File(bookFolder, bookFile.getName()));
							}
						}
						// Each moved pdf is opened with PDFBox from its new place. At least one
						// page queues the book. Zero pages produce an error, mark the element
						// named originalBookname with status 2, and delete the folder. The
						// document is closed in finally either way.
						if (FilenameUtils.isExtension(bookFile.getName(), "pdf")) {

							PDDocument document = PDDocument.load(new File(bookFolder, bookFile.getName()));
							try {
								PDPageTree pages = document.getPages();
								this.logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Total pages = " + pages.getCount());

								if ((pages != null) && (pages.getCount() != 0)) {
									uploadResult = this.processBook(batchId, collectionId, originalBookname, bookFolder, bookTempPath, linkOption, autoLinkField, bRecordAutoEnabled, bMediaAutoEnabled,
											username, uid);
								} else {
									uploadResult = new HashMap<>();
									uploadResult.put("icon_class", "licon-error");
									uploadResult.put("name", originalBookname);
									uploadResult.put("error", this.messageSource.getMessage("batch.book.error.invalid.pdf.notExtractable", new String[] { originalBookname }, Locale.US));
									MediaBatch mediaBatch = this.mediaBatchService.getMediaBatchById(batchId, collectionId, username);
									MediaBatchElement thisBatchElement = MediaBatchUtil.getBatchElementByName(originalBookname, mediaBatch);
									thisBatchElement.setElementStatus(2);
									this.mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);
									// Delete the book as pages in the pdf file could not be extracted
									FileUtils.deleteDirectory(bookFolder);
								}
								jsonObjects.add(uploadResult);
							} finally {
								if (document != null) {
									try {
										document.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		} else {
			// Do not process if the number of pages does not match with the images found in the images folder.
			String imageFiles[] = bookImageFolder.list();
			// The images route needs exactly TotalPages entries. For example, 10 declared and 9
			// found fails with the pageCount error and nothing is moved.
			if ((imageFiles == null) || (imageFiles.length != pageCount)) {
				uploadResult = new HashMap<>();
				uploadResult.put("icon_class", "licon-error");
				uploadResult.put("name", bookname);
				uploadResult.put("error", this.messageSource.getMessage("batch.book.error.invalid.pageCount", new String[] { String.valueOf(pageCount), String.valueOf(imageFiles.length) }, Locale.US));
				jsonObjects.add(uploadResult);
			} else if (StringUtils.isNotEmpty(bookname)) {
				FileUtils.moveDirectoryToDirectory(bookImageFolder, bookFolder, true);
				for (File bookFile : tempBookFolder.listFiles()) {
					if (bookFile.isFile()) {
						FileUtils.moveFile(bookFile, new File(bookFolder, bookFile.getName()));
					}
				}

				uploadResult = this.processBook(batchId, collectionId, originalBookname, bookFolder, bookTempPath, linkOption, autoLinkField, bRecordAutoEnabled, bMediaAutoEnabled, username, uid);
				jsonObjects.add(uploadResult);
			} else {
				uploadResult = new HashMap<>();
				uploadResult.put("icon_class", "licon-error");
				uploadResult.put("error", this.messageSource.getMessage("batch.book.error.invalid", null, Locale.US));
				jsonObjects.add(uploadResult);
			}
		}

		return JsonView.Render(jsonObjects, request, response);
	}

	/**
	 * Non-zip callers get isZipBookFile false, so processBook picks the book's elements from the
	 * presence of book.properties and the pdfs or zips in the folder.
	 */
	private Map<String, String> processBook(String batchId, String collectionId, String bookname, File bookFolder, String bookTempPath, int linkOption, String autoLinkField, Boolean bRecordAutoEnabled,
			Boolean bMediaAutoEnabled, String username, String uid) {
		return this.processBook(batchId, collectionId, bookname, bookFolder, bookTempPath, linkOption, autoLinkField, bRecordAutoEnabled, bMediaAutoEnabled, username, uid, false);
	}

	/**
	 * Registers the book folder as a batch element, re-parents the book's elements under it, saves
	 * the batch, and queues a runner. The runner is queued even when the database steps failed;
	 * those failures only add error fields to the result.
	 */
	private Map<String, String> processBook(String batchId, String collectionId, String bookname, File bookFolder, String bookTempPath, int linkOption, String autoLinkField, Boolean bRecordAutoEnabled,
			Boolean bMediaAutoEnabled, String username, String uid, boolean isZipBookFile) {
		Map<String, String> uploadResult = new HashMap<>();
		// The ImageIO reader and writer format lists are logged on every call.
		String[] readFormats = ImageIO.getReaderFormatNames();
		String[] writeFormats = ImageIO.getWriterFormatNames();
		this.logger.warn("Readers:" + Arrays.asList(readFormats));
		this.logger.warn("Writers:" + Arrays.asList(writeFormats));
		boolean singleBookUpload = true;

		try {
			// The new element's source path is the book folder and its name is the base name of
			// bookname, so "Atlas.pdf" gives "Atlas". It is then looked up by the unmodified
			// bookname.
			MediaBatchElement thisBatchElement = new MediaBatchElement(bookFolder.getPath(), FilenameUtils.getBaseName(bookname));
			MediaBatch updatedMediaBatch = this.mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);
			MediaBatchElement updatedMbe = MediaBatchUtil.getBatchElementByName(bookname, updatedMediaBatch);

			Properties bookProps = this.getBookProperties(bookFolder);

			int pdfCount = 0;
			int zipCount = 0;
			File[] allFiles = bookFolder.listFiles();
			for (File eachFile : allFiles) {
				if (FilenameUtils.isExtension(eachFile.getName(), "pdf")) {
					pdfCount++;
				}
				else if (FilenameUtils.isExtension(eachFile.getName(), "zip")) {
					zipCount++;
				}
			}
			// A zip book, or a folder with no book.properties that holds at least one pdf or zip,
			// is not a single-book upload. For those, only the elements getBookBatchElements ties
			// to bookname are re-parented, not every element of the batch.
			if (isZipBookFile) {
				singleBookUpload = false;
			}
			else if ((bookProps == null) && ((pdfCount >= 1) || (zipCount > 0))) {
				singleBookUpload = false;
			}

			List<MediaBatchElement> bookBatchElements = null;
			if (singleBookUpload) {
				bookBatchElements = updatedMediaBatch.getBatchElements();
			}
			else {
				bookBatchElements = MediaBatchUtil.getBookBatchElements(bookname, updatedMediaBatch);
			}

			if (bookBatchElements != null) {
				// remove all batchElements which are outside the current Book Tree
				Iterator<MediaBatchElement> bIt = bookBatchElements.iterator();
				while (bIt != null && bIt.hasNext()) {
					MediaBatchElement element = bIt.next();
					String srcFilePath = element.getSrcFilePath();
					logger.info("BatchElementId: " + element.getBatchElementId() + " srcFilePth: " + srcFilePath + " srcFileName:" + element.getSrcFileName() + " bookTempPath: " + bookTempPath);
					if (srcFilePath.startsWith(bookTempPath) == false) {
						bIt.remove();
					}
				}

				this.logger.error("Total book batch elements = " + bookBatchElements.size());
				// Every remaining element gets the new element's id as its parent. If the book
				// element is among them it stays top-level, because the test in getBookBatch is id
				// equal to parent id.
				for (MediaBatchElement mbe : bookBatchElements) {
					this.logger.info("Updating element: " + mbe.getBatchElementId() + "'s parent elementid to " + updatedMbe.getBatchElementId());
					mbe.setParentElementId((int)updatedMbe.getBatchElementId());
				}
			}
			// Persists the parent changes made above in one update of the whole batch.
			this.mediaBatchService.updateMediaBatch(updatedMediaBatch, collectionId);
			uploadResult.put("batchElementId", String.valueOf(updatedMbe.getBatchElementId()));
		} catch (Exception e) {
			this.logger.error("Error while processing", e);
			uploadResult.put("icon_class", "licon-error");
			uploadResult.put("error", bookname + " " + this.messageSource.getMessage("batch.error.updating.media.batch", null, Locale.US));
		}

		MediaProcessorRunner mpr = new MediaProcessorRunner();

		// The runner gets the book folder and the singleBookUpload flag, so it handles the same
		// element set chosen above.
		mpr.init(batchId, collectionId, bookname, bookFolder, bookTempPath, linkOption, autoLinkField, bRecordAutoEnabled.booleanValue(), bMediaAutoEnabled.booleanValue(), username, uid, true,
				singleBookUpload);

		try {
			this.mediaProcessorRunnerManager.addItemToQueue(mpr);
		} catch (Exception e) {
			this.logger.error("Could not add item to queue", e);
		}
		// Name and loading thumbnail are always set, so the client shows a placeholder even for a
		// failed book.
		uploadResult.put("name", bookname);
		uploadResult.put("thumbnail_url", "/uploader/resources/images/ajax-loader.gif");

		return uploadResult;
	}

	/**
	 * Returns the trimmed BookIdentifier. It is null when there are no properties or no such key,
	 * and a blank value comes back as an empty string.
	 */
	private String getBookIdentifier(Properties bookProperties) {
		String bookId = null;
		if (bookProperties != null) {
			bookId = StringUtils.trim(bookProperties.getProperty("BookIdentifier"));
		}

		return bookId;
	}

	/**
	 * Parses TotalPages without trimming. An absent, empty or non-numeric value gives 0 after
	 * printing the stack trace, so "TotalPages= 12 " yields 0.
	 */
	private int getBookPageCount(Properties bookProperties) {
		int pageCount = 0;
		if (bookProperties != null) {
			try {
				String pageCountStr = bookProperties.getProperty("TotalPages");
				if (StringUtils.isNotEmpty(pageCountStr)) {
					pageCount = Integer.parseInt(pageCountStr);
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}

		return pageCount;
	}

	/**
	 * Looks only at regular files directly in the folder and matches the exact, case-sensitive
	 * name "book.properties". It returns null when there is no such file or the path is not a
	 * directory. A failed load is logged and returns the partly filled Properties, not null.
	 */
	private Properties getBookProperties(File bookFolder) {
		Properties bookProperties = null;
		if ((bookFolder != null) && bookFolder.isDirectory()) {
			for (File bookFile : bookFolder.listFiles()) {
				if (bookFile.isFile()) {
					if (bookFile.getName().equals("book.properties")) {
						// Load the book properties file.
						bookProperties = new Properties();
						FileInputStream bookFileIs = null;
						try {
							bookFileIs = new FileInputStream(bookFile);
							bookProperties.load(bookFileIs);
						} catch (Exception e) {
							this.logger.error("Error while book identifier ", e);
						} finally {
							if (bookFileIs != null) {
								try {
									bookFileIs.close();
								} catch (Exception ie) {

								}
							}
						}
					}
				}
			}
		}

		return bookProperties;
	}

	/**
	 * Renames top-level entries containing characters outside letters, digits, dot and hyphen, so
	 * "page 1.jpg" becomes "page_1.jpg". It does not recurse into subfolders. The rename result is
	 * ignored, so a name clash leaves the original name.
	 */
	private void fixFileNames(File bookFolder) {
		if ((bookFolder != null) && bookFolder.isDirectory()) {
			for (File bookFile : bookFolder.listFiles()) {
				if (!bookFile.getName().matches("[a-zA-Z0-9.-]*")) {
					bookFile.renameTo(new File(bookFile.getParent(), bookFile.getName().replaceAll("[^a-zA-Z0-9.-]", "_")));
				}
			}
		}
	}

	/**
	 * Writes a book.properties holding only BookIdentifier. Folders set up this way have no
	 * TotalPages, so getBookPageCount returns 0 for them.
	 */
	private void createBookProperties(File bookDir, String bookName) throws Exception {
		Properties bookProperties = new Properties();
		bookProperties.setProperty("BookIdentifier", bookName);
		try (FileOutputStream out = new FileOutputStream(new File(bookDir, "book.properties"))) {
			bookProperties.store(out, null);
		}
	}

	/**
	 * Registers one stored file as a batch element. On success the result gets the name, the
	 * loading thumbnail and the element id the service assigned; on failure it gets error fields.
	 * Either way the caller's map is filled in place and returned in a one-item list, and doUpload
	 * adds that same map to its own list.
	 */
	private List<Map<String, String>> addBookBatchElements(String batchId, String collectionId, String filepath, String filename, String username, Map<String, String> uploadResult) {
		try {
			MediaBatchElement thisBatchElement = new MediaBatchElement(filepath, filename);
			MediaBatch updatedMediaBatch = this.mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);
			uploadResult.put("name", filename);
			uploadResult.put("thumbnail_url", "/uploader/resources/images/ajax-loader.gif");
			uploadResult.put("batchElementId", String.valueOf(MediaBatchUtil.getBatchElementByName(filename, updatedMediaBatch).getBatchElementId()));
			List<Map<String, String>> jsonObjects = new ArrayList<>();
			jsonObjects.add(uploadResult);
			return jsonObjects;
		} catch (Exception e) {
			this.logger.error("Error while adding book batch elements", e);
			uploadResult.put("icon_class", "licon-error");
			uploadResult.put("error", filename + " " + this.messageSource.getMessage("batch.error.updating.media.batch", null, Locale.US));
			List<Map<String, String>> jsonObjects = new ArrayList<>();
			jsonObjects.add(uploadResult);
			return jsonObjects;
		}
	}

	private void extractZipFile(File zipArchive, File bookFolder) throws IOException {
		if (zipArchive != null) {
			// Opened read-only and closed in finally, so the archive is released even when one
			// entry fails to copy.
			ZipFile zipFile = new ZipFile(zipArchive, ZipFile.OPEN_READ);

			try {
				bookFolder.mkdirs();
				// The trailing separator makes the prefix test below match only paths inside the
				// folder, not a sibling such as "MyBook2".
				String bookFolderPath = bookFolder.getCanonicalPath() + File.separator;

				Enumeration<?> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)entries.nextElement();
					String fileName = entry.getName();
					if (StringUtils.isNotEmpty(fileName)) {
						String name = entry.getName();
						// Skip entries that would end up outside the book folder.
						if (!new File(bookFolder, name).getCanonicalPath().startsWith(bookFolderPath)) {
							continue;
						}
						// Directory entries are made with mkdir, one level at a time. "images/"
						// and "images\" both map to the images folder, so the archive layout
						// decides which parent folders exist before file entries are written.
						if (entry.isDirectory()) {
							if (StringUtils.equalsIgnoreCase(name, "images/") || StringUtils.equalsIgnoreCase(name, "images\\")) {
								new File(bookFolder, "images").mkdir();
							} else {
								new File(bookFolder, name).mkdir();
							}
							continue;

						} else {
							// Normalize the images folder prefix to the platform separator.
							if (StringUtils.indexOf(name.toLowerCase(), "images/") == 0 || StringUtils.indexOf(name.toLowerCase(), "images\\") == 0) {
								// Drops the seven-character prefix "images/" or "images\" in any
								// case and uses the platform separator, so "IMAGES\0001.jpg"
								// becomes "images/0001.jpg" on Unix.
								name = "images" + File.separatorChar + name.substring(7);
							}

							// copyInputStream closes both the entry stream and the file stream
							// after copying.
							BookUploadController.copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(new File(bookFolder, name))));
						}
					}
				}
			} finally {
				zipFile.close();
			}
		}
	}

	/**
	 * Returns null for a valid book, otherwise a localized error. The checks run in order: the
	 * image count must equal TotalPages, every file must have a supported extension, every base
	 * name must be numeric and as long as the first, the sorted pages must start at 0 or 1, and
	 * the last number must match the count. For example, count 3 with 0001, 0002 and 0003 passes.
	 */
	private String validateBookInternalFiles(String bookDir, int bookPageCount) {
		// Book images validation
		File bookImageDir = new File(bookDir, "images");
		int filenameLength = 0;
		List<String> imageFilenameList = new ArrayList<>();

		String[] bookImageFiles = bookImageDir.list();

		if (bookPageCount != bookImageFiles.length) {
			// no of images in the book should be equal to pagecount mentioned in book.properties.
			return this.messageSource.getMessage("batch.book.error.invalid.pageCount", new String[] { String.valueOf(bookPageCount), String.valueOf(bookImageFiles.length) }, Locale.US);
		}

		for (String imageFilename : bookImageFiles) {
			if (!FilenameUtils.isExtension(imageFilename.toLowerCase(), this.getSupportedExt())) {
				return this.messageSource.getMessage("batch.book.error.invalid.fileExt", new String[] { FilenameUtils.getExtension(imageFilename) }, Locale.US);
			}
			String imageName = FilenameUtils.getBaseName(imageFilename);
			// The first name returned by File.list sets the required width, and every other name
			// must have the same length.
			if (filenameLength == 0) {
				filenameLength = imageName.length();
			}
			// Check if the images are padded
			if (!((imageName.length() == filenameLength) && StringUtils.isNumeric(imageName))) {
				return this.messageSource.getMessage("batch.book.error.invalid.pageImageName", new String[] { imageFilename }, Locale.US);
			}
			imageFilenameList.add(imageName);
		}

		Collections.sort(imageFilenameList, new FilenameNumericComparator());
		int startingPage = 1;

		// Pages may start from 0 rather than 1
		if (Integer.parseInt(imageFilenameList.get(0)) == 0) {
			bookPageCount--;
			startingPage = 0;
		} else if (Integer.parseInt(imageFilenameList.get(0)) != 1) {
			// All other books should start with 1.
			return this.messageSource.getMessage("batch.book.error.invalid.missingFirstPage", null, Locale.US);
		}

		// Compares the last sorted number with the expected last page. For count 3 with 0001, 0002
		// and 0004, index 2 holds 4 rather than 3, so the loop finds i=2 and reports "0003",
		// left-padded with zeros to the width of the names.
		if (Integer.parseInt(imageFilenameList.get(bookPageCount - startingPage)) != bookPageCount) {
			// Identify the missing page number
			for (int i = 0; i <= bookPageCount - startingPage; i++) {
				if (Integer.parseInt(imageFilenameList.get(i)) != (startingPage + i)) {
					return this.messageSource.getMessage("batch.book.error.invalid.missingPage", new String[] { StringUtils.right("0000" + String.valueOf(startingPage + i), filenameLength) }, Locale.US);
				}

			}
			// The page numbers are not in sequence.
			return this.messageSource.getMessage("batch.book.error.invalid.missingFirstPage", null, Locale.US);
		}
		return null;
	}

	/**
	 * Resolves the name under the folder and throws IOException unless the canonical path lies
	 * strictly inside it. For example, "../x.csv" is rejected.
	 */
	private static File resolveInFolder(String folderPath, String name) throws IOException {
		File folder = new File(folderPath);
		File file = new File(folder, name);
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both streams.
	 */
	private static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}

		in.close();
		out.close();
	}

	/**
	 * Same rule getBook applies before picking a batch: the session must name a collection other
	 * than "DEFAULT~0~0".
	 */
	private boolean validateCollectionInContext(HttpServletRequest request) {
		String collectionId = SessionManager.getCollectionInContext(request);
		return !((collectionId == null) || StringUtils.equals(collectionId, "DEFAULT~0~0"));
	}

	/**
	 * Matches by exact file name and batch id string. A null or empty queue gives false, and every
	 * queue item is expected to carry both keys.
	 */
	private boolean isItemInQueue(List<Map<String, String>> itemsInQueue, String batchId, String fileName) {
		if ((itemsInQueue != null) && (itemsInQueue.size() != 0)) {
			for (Map<String, String> item : itemsInQueue) {
				if (item.get("fileName").equals(fileName) && item.get("batchId").equals(batchId)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Inject the mediaBatchService into this bean.
	 *
	 * @param mediaBatchService
	 */
	@Autowired
	public void setMediaBatchService(MediaBatchService mediaBatchService) {
		this.mediaBatchService = mediaBatchService;
	}

	/**
	 * Inject the media processor runner manager into this bean.
	 *
	 * @param mediaProcessorRunnerManager
	 */
	@Autowired
	public void setMediaProcessorRunnerManager(MediaProcessorRunnerManager mediaProcessorRunnerManager) {
		this.mediaProcessorRunnerManager = mediaProcessorRunnerManager;
	}

	/**
	 * Inject the MessageSource to access the messages.
	 *
	 * @param messageSource
	 */
	@Autowired
	@Override
	public void setMessageSource(MessageSource messageSource) {
		// Every message in this controller is resolved with Locale.US, whatever the request
		// locale.
		this.messageSource = messageSource;
	}

	/**
	 * Inject the media processor service into this bean.
	 *
	 * @param mediaProcessorService
	 */
	@Autowired
	public void setMediaProcessorService(MediaProcessorService mediaProcessorService) {
		this.mediaProcessorService = mediaProcessorService;
	}

	/**
	 * Inject the authority batch service into this bean.
	 *
	 * @param authorityBatchService
	 */
	@Autowired
	public void setAuthorityBatchService(AuthorityBatchService authorityBatchService) {
		this.authorityBatchService = authorityBatchService;
	}

}
