/*
 * Serves the pages and JSON calls for upload batches within a collection: choosing a collection,
 * creating, viewing, renaming and deleting batches and their items, polling processing status, and
 * uploading mapping files for auto-linking. Most handlers depend on per-session state kept by
 * SessionManager, above all the collection in context and its field map, which handleBatches
 * stores. Without that state they redirect to the collections page or return early. Settings
 * posted to handleSettings are kept in the session and read back by getBatch, doApplyLinks and
 * doMappingFileUpload. Storage and lookups are delegated to the injected services, the processor
 * runner manager answers queue questions, and the private helpers reshape their results into maps
 * for the JSON responses.
 */
package com.talrabex.uploader.control;

import com.google.gson.JsonObject;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.uploader.ParameterManager;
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
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.LunaCollectionId;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.insight.core.domain.Authenticable;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * The instance fields hold only the injected services and the logger; each user's state lives in
 * the HTTP session through SessionManager, so every handler re-reads what it needs from the
 * request.
 */
@Controller
public class BatchController {
    /**
     * Platform path separator, read from the system property, used to build the temporary
     * mapping-file paths under the processor queue directory in doMappingFileUpload.
     */
    public static final String SEP = System.getProperty("file.separator");

    private MediaBatchService mediaBatchService = null;

    private MediaProcessorService mediaProcessorService = null;

    private ClientFileUploadService clientFileUploadService = null;

    private AuthorityBatchService authorityBatchService = null;

    private MediaProcessorRunnerManager mediaProcessorRunnerManager = null;
    
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Upper bound on how many collection fields getBatch picks as display columns when the session
     * holds no usable selection.
     */
    private static final int MAX_NUM_DISPLAY_FIELDS = 4;
    /**
     * Size of the first page of records fetched by getBatch; later pages come from getBatchItems
     * with an offset and size chosen by the client.
     */
    private static final int INITIAL_ITEM_COUNT = 5;

    /**
     * Redirect to the appropriate (most recent) BatchId for the specified Collection
     *
     * @param collectionId as a String
     * @return redirect to the most recent batch, to a new batch, or to the collections page
     */
    @RequestMapping(value = "/collection/{collectionId}", method = RequestMethod.GET)
    public ModelAndView handleBatches(@PathVariable("collectionId") String collectionId, HttpServletRequest request) {

        Subject subject = SecurityUtils.getSubject();
        // The principal is later cast to String and passed as the username to the batch lookups.
        Object username = subject.getPrincipal();

        List<Collection> collectionList = mediaProcessorService.getCollectionList();
        List<String> collectionIdsInContext = SessionManager.getCollectionIdsInContext(request);
        List<Collection> collectionsInContext = null;
        // The list of collections in context is built only when the session holds none; it keeps
        // each collection where the subject may create either media or entities.
        if (collectionIdsInContext == null && collectionList != null && !collectionList.isEmpty()) {
            collectionIdsInContext = new ArrayList<String>();
            collectionsInContext = new ArrayList<Collection>();
            for (Collection coll : collectionList) {
                if (subject.isPermitted("create:media:" + coll.getCollectionIdString())
                        || subject.isPermitted("create:entity:" + coll.getCollectionIdString())) {
                    collectionIdsInContext.add(coll.getId().toString());
                    collectionsInContext.add(coll);
                }
            }
            // The ids are stored only when at least one collection qualified, so a user with no
            // permitted collection gets the list rebuilt on every visit instead of an empty list
            // kept in the session.
            if (!collectionsInContext.isEmpty()) {
                SessionManager.setCollectionIdsInContext(request, collectionIdsInContext);
            }
        } else {
            // With ids already in the session, the collection objects are resolved from them
            // against the current list from the service.
            collectionsInContext = SessionManager.getCollectionsInContext(request, collectionList);
        }

        // get this Collection and determine if it is a valid create
        if (subject.isPermitted("create:media:" + collectionId) ||
                subject.isPermitted("create:entity:" + collectionId)) {
            // The permission check comes before the lookup; an id the service does not know sends
            // the user back to the collections page.
            Collection collection = mediaProcessorService.getCollectionById(collectionId);
            if (collection == null) {

                return new ModelAndView("redirect:/collections.htm");
            }

            // The collection and its field map must be in the session before redirecting to a
            // batch, because getBatch redirects to the collections page when either is missing.
            SessionManager.setCollectionInContext(request, collection.getCollectionIdString());
            SessionManager.setThisCollection(request, collection);

            LinkedHashMap<String, String> fieldMap = mediaBatchService.getFieldList(collectionId, false);

            SessionManager.setCollectionFields(request, fieldMap);

            // A session without an authenticated entity is sent to logout instead of to a batch.
            Authenticable auth = SessionManager.getAuthenticatedEntity(request);
            if (auth == null) {

                return new ModelAndView("redirect:/logout.htm");
            }

            // The first batch in the order the service returns becomes the batch in context and
            // the redirect target; with no batches the user goes to the create route, which reads
            // the collection just stored.
            List<MediaBatch> batches = mediaBatchService.getMediaBatches(collectionId, (String) username);
            if (batches != null && batches.size() > 0) {
                SessionManager.setBatchInContext(request, batches.get(0).getBatchId());
                return new ModelAndView("redirect:/batch/" + batches.get(0).getBatchId());
            } else {

                return new ModelAndView("redirect:/batch/create");
            }
        } else {

            return new ModelAndView("redirect:/collections.htm");
        }

    }

    /**
     * Create a new Batch and redirect to the new Batch page
     *
     * @return ModelAndView of the new batch.htm request
     */
    @RequestMapping(value = "/batch/create", method = RequestMethod.GET)
    public ModelAndView createBatch(HttpServletRequest request) {

        // The collection comes from the session, not the request, so this route only works after
        // handleBatches has set it.
        String collectionId = SessionManager.getCollectionInContext(request);

        if (collectionId == null) {

            return new ModelAndView("redirect:/collections.htm");
        }


        // The service creates the batch and returns its id, which forms the redirect path to the
        // new batch page.
        String newMediaBatchId = mediaBatchService.createMediaBatch(collectionId);

        return new ModelAndView("redirect:/batch/" + newMediaBatchId);
    }

    /**
     * Delete the specified BatchId
     *
     * @param batchId as a Long
     * @return ModelAndView of the new batch.htm request
     */
    @RequestMapping(value = "/batch/{Id}", method = RequestMethod.DELETE)
    public ModelAndView deleteBatch(@PathVariable("Id") Long batchId,
        @RequestParam(value = "deleteTarget", required = false) String deleteTarget,
        HttpServletRequest request, HttpServletResponse response) {

        logger.info("Deleting batch");

        // The batch id is stored as the current batch before the collection check, so even the
        // redirect path leaves it in the session.
        SessionManager.setBatchInContext(request, batchId);

        String collectionId = SessionManager.getCollectionInContext(request);

        if (collectionId == null) {

            return new ModelAndView("redirect:/collections.htm");
        }

        // deleteTarget selects which delete permission is required; any other value, including
        // null, leaves isPermitted false so nothing is deleted.
        boolean isPermitted = false;
        if ("Record".equalsIgnoreCase(deleteTarget)) {
            isPermitted = SecurityUtils.getSubject()
                    .isPermitted("delete:entity:" + collectionId);
        } else if ("Media".equalsIgnoreCase(deleteTarget)) {
            isPermitted = SecurityUtils.getSubject().isPermitted("delete:media:" + collectionId);
        } else if ("xMediaRec".equalsIgnoreCase(deleteTarget)) {
            boolean isRecordDeletePermitted = SecurityUtils.getSubject()
                    .isPermitted("delete:entity:" + collectionId);
            boolean isMediaDeletePermitted = SecurityUtils.getSubject().isPermitted("delete:media:" + collectionId);
            if (isRecordDeletePermitted && isMediaDeletePermitted) {
                isPermitted = true;
            } else if (isRecordDeletePermitted) {
                isPermitted = true;
                deleteTarget = "Record";
            } else {
                if (isMediaDeletePermitted) {
                    isPermitted = true;
                    deleteTarget = "Media";
                }
            }
        }

        if (isPermitted) {

            boolean isSuccess = mediaBatchService.deleteMediaBatch(
                batchId.toString(), collectionId, null, deleteTarget);

            // On success the response carries the collection path so the client leaves the deleted
            // batch; on failure or refusal it carries the batch path.
            if (isSuccess) {

                return JsonView.Render("/uploader/collection/" + collectionId, request, response);
            }
        }

        return JsonView.Render("/uploader/batch/" + batchId, request, response);
    }

    /**
     * Delete the Incomplete BatchElement specified
     *
     * @param batchId as a Long
     * @param elementId as a Long
     * @return ModelAndView of the new batch.htm request
     */
    @RequestMapping(value = "/batch/{Id}/element/{elementId}", method = RequestMethod.DELETE)
    public ModelAndView deleteIncompleteElement(@PathVariable("Id") Long batchId, @PathVariable("elementId") Long elementId,
                                                HttpServletRequest request, HttpServletResponse response) {
        SessionManager.setBatchInContext(request, batchId);

        String collectionId = SessionManager.getCollectionInContext(request);

        if (collectionId == null) {

            return new ModelAndView("redirect:/collections.htm");
        }

        // Deletion needs media delete permission; the response is the same batch path either way,
        // so the client cannot tell from it whether anything was removed.
        if (SecurityUtils.getSubject().isPermitted("delete:media:" + collectionId)) {
            mediaBatchService.deleteMediaBatchElement(batchId.toString(), elementId.toString(), collectionId);
        }

        return JsonView.Render("/uploader/batch/" + batchId, request, response);
    }

    /**
     * Delete the specified media from the Batch
     *
     * @param batchId as a Long
     * @param mediaId as a Long
     * @return ModelAndView of the new batch.htm request
     */
    @RequestMapping(value = "/media/{mediaId}/batch/{batchId}", method = RequestMethod.DELETE)
    public ModelAndView deleteBatchElement(@PathVariable("batchId") Long batchId, @PathVariable("mediaId") Long mediaId,
                                                HttpServletRequest request, HttpServletResponse response) {

        logger.info("Deleting batch element");

        // The batch id is only stored in the session and used in the response path; the media
        // itself is deleted by id within the collection in context.
        SessionManager.setBatchInContext(request, batchId);

        Subject subject = SecurityUtils.getSubject();

        String collectionId = SessionManager.getCollectionInContext(request);

        if (collectionId == null) {

            return new ModelAndView("redirect:/collections.htm");
        }

        // Media delete permission is required; without it the call still returns the batch path.
        if (subject.isPermitted("delete:media:" + collectionId)) {
            mediaBatchService.deleteMediaById(collectionId, mediaId.toString());
        }


        return JsonView.Render("/uploader/batch/" + batchId, request, response);
    }

    /**
     * Stored the settings in the session
     *
     * @return void
     */
    @RequestMapping(value = "/batch/settings", method = RequestMethod.POST)
    public void handleSettings(HttpServletRequest request, HttpServletResponse response) {
        // Save the settings in the session
        boolean autoEnableMedia = ParameterManager.getAutoEnableMedia(request, true);
        // Both auto-enable flags default to true when the request does not carry them.
        boolean autoEnableRecord = ParameterManager.getAutoEnableRecord(request, true);
        String autoLinkField = ParameterManager.getAutoLinkField(request);
        // A value of -1 marks that no link option was chosen; getBatch replaces any negative
        // option with the batch-media linking option.
        int autoLinkOption = ParameterManager.getAutoLinkOption(request, -1);
        String displayFields = ParameterManager.getDisplayFieldsString(request);
        boolean uploadSource = ParameterManager.getUploadSource(request);
        // The reference image option defaults to the runner's misc-in-batch constant, and the
        // three detection flags below default to false.
        int referenceImageOption = ParameterManager.getReferenceImageOption(request, MediaProcessorRunner.REFERENCE_IMAGE_OPTION_MISC_IN_BATCH);
        boolean labelDetectionEnabled = ParameterManager.getLabelDetectionEnabled(request, false);
        boolean textDetectionEnabled = ParameterManager.getTextDetectionEnabled(request, false);
        boolean landmarkDetectionEnabled = ParameterManager.getLandmarkDetectionEnabled(request, false);

        SessionManager.setAutoEnableMedia(request, autoEnableMedia);
        SessionManager.setAutoEnableRecord(request, autoEnableRecord);
        SessionManager.setAutoLinkField(request, autoLinkField);
        SessionManager.setAutoLinkOption(request, autoLinkOption);
        // The display field selection is only replaced when the request carries one, so posting
        // other settings keeps the columns already chosen.
        if (displayFields != null) {
            SessionManager.setDisplayFields(request, displayFields);
        }
        SessionManager.setUploadSource(request, uploadSource);
        SessionManager.setReferenceImageOption(request, referenceImageOption);
        SessionManager.setLabelDetectionEnabled(request, labelDetectionEnabled);
        SessionManager.setTextDetectionEnabled(request, textDetectionEnabled);
        SessionManager.setLandmarkDetectionEnabled(request, landmarkDetectionEnabled);
    }

    /**
     * Get list of items
     *
     * @return json
     */
    @RequestMapping(value = "/batch/items/{Id}", method = RequestMethod.GET)
    public Object getBatchItems(@PathVariable("Id") String batchId, HttpServletRequest request, HttpServletResponse response,
                                @RequestParam(value = "offset", required = true, defaultValue = "") int offset,
                                @RequestParam(value = "size", required = true, defaultValue = "") int size) {
        // Returns one page of batch records as media info maps; offset and size are passed
        // straight to the service together with the display fields in the session.
        Map<String, Object> toReturn = new HashMap<String, Object>();
        String collectionId = SessionManager.getCollectionInContext(request);
        String selectedFieldString = SessionManager.getDisplayFields(request);

        List<InscribeMediaRecord> ims = mediaBatchService.getRecordsByBatch(
            batchId, collectionId, selectedFieldString, offset, size);

        if (ims != null) {
            // No file-to-element map is passed, so these entries carry no batchElementId; the
            // "mediaInfos" key is absent when the service returns null.
            List<Object> mediaInfos = constructMediaInfos(ims, null, batchId, request);
            toReturn.put("mediaInfos", mediaInfos);
        }
        return JsonView.Render(toReturn, request, response);

    }

    /**
     * Get the info for the specified BatchId
     *
     * @param batchId as Long
     * @return ModelAndView of the batch.htm request
     */
    @RequestMapping(value = "/batch/{Id}", method = RequestMethod.GET)
    public ModelAndView getBatch(@PathVariable("Id") Long batchId, HttpServletRequest request) {

        // The view name is "batches"; any of the redirects below discards this model.
        ModelAndView mv = new ModelAndView("batches");

        SessionManager.setBatchInContext(request, batchId);
        // Viewing a media batch clears the authority in context.
        SessionManager.setCurrentAuthority(request, null);


        List<Collection> collectionList = mediaProcessorService.getCollectionList();
        SessionManager.getCollectionsInContext(request, collectionList);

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
        Integer iReferenceImageOption = SessionManager.getReferenceImageOption(request);
        Boolean bLabelDetectionEnabled = SessionManager.getLabelDetectionEnabled(request);
        Boolean bTextDetectionEnabled = SessionManager.getTextDetectionEnabled(request);
        Boolean bLandmarkDetectionEnabled = SessionManager.getLandmarkDetectionEnabled(request);
        Collection thisCollection = SessionManager.getThisCollection(request);
        // The collection is refreshed from the service on each view, and the session copy is only
        // replaced when that lookup succeeds.
        thisCollection = mediaProcessorService.getCollectionById(collectionId);
        if (thisCollection != null) {
            SessionManager.setThisCollection(request, thisCollection);
        }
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
        // A session upload-source setting wins over the collection default; with neither, the
        // attribute is left out of the model.
        if (bUploadSource == null) {
            if (thisCollection != null) {
                mv.addObject("isUploadSource", thisCollection.getIsUploadSource());
            }
        } else {
            mv.addObject("isUploadSource", bUploadSource);
        }


        // A missing collection id or field map means handleBatches has not run in this session, so
        // the user is sent to choose a collection.
        if (collectionId == null || collectionFields == null) {

            return new ModelAndView("redirect:/collections.htm");
        }

        if (collectionFields != null) {
            mv.addObject("collectionFields", collectionFields);
        }

        Map<String, String> displayFieldsMap = new LinkedHashMap<String, String>();
        List<String> displayFields = new ArrayList<String>();
        // No selection, a blank one, or four "null" entries all count as unset; the first
        // MAX_NUM_DISPLAY_FIELDS fields in map order are chosen and saved to the session. Example:
        // fields a, b, c, d, e give the string "a,b,c,d".
        if ((selectedFieldString == null) ||
                (StringUtils.isBlank(selectedFieldString)) ||
                StringUtils.equals(selectedFieldString, "null,null,null,null")) {
            // NOTE: We are overwriting any temp session values here
            int count = 0;
            selectedFieldString = "";
            for (Map.Entry<String, String> entry : collectionFields.entrySet()) {
                if (count >= MAX_NUM_DISPLAY_FIELDS) {
                    break;
                }
                displayFieldsMap.put(entry.getKey(), entry.getValue());
                displayFields.add(entry.getKey());
                if (count > 0) {
                    selectedFieldString += ",";
                }
                selectedFieldString += entry.getKey();
                count++;
            }
            SessionManager.setDisplayFields(request, selectedFieldString);
        } else {
            // An explicit selection is split on commas, with empty tokens dropped by the splitter;
            // each label is looked up in the field map and is null for a key the collection no
            // longer has.
            String[] tmp = StringUtils.split(selectedFieldString, ',');
            if (tmp != null) {
                for (String s : tmp) {
                    displayFieldsMap.put(
                        s,
                        collectionFields.get(s));
                    displayFields.add(s);
                }
            }
        }

        // The batch is looked up by id, collection and username; a null batch or a negative id
        // leads to the collections page.
        MediaBatch batch = mediaBatchService.getMediaBatchById(
            batchId.toString(), collectionId, (String) username);
        if (collectionId != null && batch != null && batch.getBatchId() >= 0) {
            // Book batches have their own page, so they are redirected to the book route.
            if (batch.isBookBatch()) {

                return new ModelAndView("redirect:/book/batch/" + batchId);
            }

            // Maps each element's source file name to its element id; when two elements share a
            // file name, the later one's id is kept.
            Map<String, Long> batchElementIdMap = new HashMap<String, Long>();
            List<MediaBatchElement> incompleteElements = new ArrayList<MediaBatchElement>();
            List<MediaBatchElement> queuedElements = new ArrayList<MediaBatchElement>();

            List<InscribeMediaRecord> records = mediaBatchService.getRecordsByBatch(
                    batchId.toString(), collectionId, selectedFieldString, 0, INITIAL_ITEM_COUNT);


            List<Map<String, String>> itemsInQueue = mediaProcessorRunnerManager.getItemsInQueue();
            if (batch.getBatchElements() != null) {
                for (MediaBatchElement mbe : batch.getBatchElements()) {
                    batchElementIdMap.put(mbe.getSrcFileName(), mbe.getBatchElementId());
                    // Elements with status 0 are split in two: those with a matching entry in the
                    // processor queue are shown as queued, the rest as incomplete.
                    if (mbe.getElementStatus() == 0) {
                        if (isItemInQueue(itemsInQueue, batchId.toString(), mbe.getSrcFileName())) {
                            queuedElements.add(mbe);
                        } else {
                            incompleteElements.add(mbe);
                        }
                    }
                }
            }
            List<MediaBatch> batches = null;
            String userId = null;
            if (!(new LunaCollectionId(collectionId).isValidCollection())) {
                if (SessionManager.getAuthenticatedEntity(request) != null) {
                    userId = String.valueOf(SessionManager.getAuthenticatedEntity(request).getId());
                }
            }
            batches = mediaBatchService.getMediaBatches(collectionId, (String) username);
            if (batches != null) {
                // The batch list for the page is sorted descending by MediaBatchUtil before it
                // goes into the model.
                batches = MediaBatchUtil.sortDesc(batches);
            }

            String collectionName = mediaBatchService.getCollectionName(collectionId);

            // Record and processed-media counts come from the service and are shown in the page
            // summary.
            int recordCount = mediaBatchService.getRecordCountByBatchId(
                    batchId.toString(), collectionId);
            int processedMediaCount = mediaBatchService.getMediaResultCountByBatchId(
                    batchId.toString(), collectionId);

            List<Collection> collections = SessionManager.getCollectionsInContext(request,
                    mediaProcessorService.getCollectionList());
            // The queue count takes no batch argument, so it reflects the runner's whole queue.
            int queuedItemCount = mediaProcessorRunnerManager.getItemCountInQueue();

            String allowedFileExtensions = mediaBatchService.getAllowedFileExtensions((String) username);
            if (allowedFileExtensions != null && StringUtils.isNotBlank(allowedFileExtensions)) {
                // The allowed extensions, separated by semicolons, are turned into a
                // case-insensitive pattern text in slash-delimited form that always accepts the
                // data file types. Example: "jpg;tif" gives /(\.|\/)(csv|xls|xml|mrc|jpg|tif)$/i.
                allowedFileExtensions = "/(\\.|\\/)(csv|xls|xml|mrc|" +
                        StringUtils.replace(allowedFileExtensions, ";", "|") + ")$/i";
            }

            // With no link field chosen, a collection field named "filename" in any letter case
            // becomes the default; if several keys match, the last one in map order wins.
            if (SessionManager.getAutoLinkField(request) == null) {
                for (String s : collectionFields.keySet()) {
                    if (s.equalsIgnoreCase("filename")) {
                        SessionManager.setAutoLinkField(request, s);
                    }
                }

            }

            // A negative option, as stored by default from handleSettings, is replaced by the
            // batch-media linking option.
            if (SessionManager.getAutoLinkOption(request).intValue() < 0) {
                SessionManager.setAutoLinkOption(request, MediaProcessorRunner.LINKING_OPTION_BATCH_MEDIA);
            }

            // The authority list is only loaded for subjects who may read or edit authorities in
            // this collection.
            if (subject.isPermitted("read:authority:" + collectionId) ||
                    subject.isPermitted("edit:authority:" + collectionId)) {
                LinkedHashMap<String, String> authorityList = authorityBatchService.getAuthorityList(
                        collectionId, null);
                mv.addObject("authorityList", authorityList);
            }

            // get total record count
            List<InscribeMediaRecord> recList = mediaBatchService.getRecordsByBatch(batchId.toString(), collectionId, selectedFieldString, 0, -1);
            if (recList != null && recList.size() > 0) {
                mv.addObject("totalRecordCount", recList.size());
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
            mv.addObject("batchElementCount",
                    batch.getBatchElements() == null ? 0 : batch.getBatchElements().size());
            mv.addObject("processedMediaCount", processedMediaCount);
            mv.addObject("recordCount", recordCount);
            mv.addObject("queuedItemCount", queuedItemCount);
            mv.addObject("collectionList", collections);
            mv.addObject("allowedFileExtensions", allowedFileExtensions);
            mv.addObject("incompleteElements", incompleteElements);
            mv.addObject("queuedElements", queuedElements);
            mv.addObject("autoLinkField", SessionManager.getAutoLinkField(request));
            mv.addObject("autoLinkOption", SessionManager.getAutoLinkOption(request));
            // The flag is true only for the literal collection id "DEFAULT~0~0", the same id for
            // which doApplyLinks and doMappingFileUpload skip the upload service.
            mv.addObject("isIMI", StringUtils.equals(collectionId, "DEFAULT~0~0"));
            mv.addObject("isMediaBatch", true);


        } else {

            return new ModelAndView("redirect:/collections.htm");
        }

        return mv;
    }

    /**
     * Determine which of the provided file names match media in the
     * specified Batch
     *
     * @param batchId as Long
     * @param filenames the file names, separated by "]|#"
     * @return the current JSON object
     */
    @RequestMapping(value = "/batch/contains/elements/{Id}", method = RequestMethod.POST)
    public Object containsBatchElements(@PathVariable("Id") Long batchId,
                @RequestParam(value = "collectionId", required = true) String collectionId,
                @RequestParam(value = "filenames", required = true) Object filenames,
                                                HttpServletRequest request, HttpServletResponse response) {

        String[] fnList = null;
        List<String> matchingFileNames = new ArrayList<String>();

        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();

        if (filenames != null) {
            // StringUtils.split treats each of ']', '|' and '#' as a separate delimiter and drops
            // empty tokens. Example: "a.jpg]|#b.tif" gives ["a.jpg", "b.tif"], and a name
            // containing any of those characters is split apart.
            fnList = StringUtils.split((String)filenames, "]|#");

            mediaBatchService.getMediaBatchById(
                batchId.toString(), collectionId, (String) username);


            // Every media item in the batch is compared with every requested name.
            List<InscribeMedia> medias = mediaBatchService.getMediasByBatch(
                    batchId.toString(), collectionId);

            // Matching ignores case, and a requested name is added once for each media item that
            // matches it, so the result can hold repeats; its order follows the request.
            for (String filename : fnList) {
                for (InscribeMedia batchMedia : medias) {
                    if (batchMedia.getFileName() != null &&
                            batchMedia.getFileName().equalsIgnoreCase(filename)) {
                        matchingFileNames.add(filename);
                    }
                }
            }
        }

        return JsonView.Render(matchingFileNames, request, response);
    }

    /**
     * Change the name of the provided BatchId to the name provided in the
     * request parameter "batchName"
     *
     * @param batchId as String
     * @return ModelAndView of the batch.htm request
     */
    @RequestMapping(value = "/batch/edit/name/{Id}", method = RequestMethod.POST)
    public ModelAndView changeBatchName(@PathVariable("Id") String batchId,
                                        HttpServletRequest request) {

        // The collection comes from the session; without it the user is sent to the collections
        // page.
        String collectionId = SessionManager.getCollectionInContext(request);

        if (collectionId == null) {

            return new ModelAndView("redirect:/collections.htm");
        }

        // The "batchName" parameter is passed to the service unchanged, including null when it is
        // absent.
        String newBatchName = request.getParameter("batchName");

        mediaBatchService.changeBatchName(newBatchName, collectionId, batchId);

        return new ModelAndView("redirect:/batch/" + batchId);
    }

    /**
     * Handle the request for the metadata for the provided mediaId
     *
     * @param mediaId
     * @return JSONObject (metadata ) to be converted into an AJAX response
     */
    @RequestMapping(value = "/metadata/{mediaId}", method = RequestMethod.GET)
    public ModelAndView getMetadata(@PathVariable("mediaId") String mediaId,
                                    HttpServletRequest request, HttpServletResponse response) {

        String collectionId = SessionManager.getCollectionInContext(request);

        if (collectionId == null) {

            return new ModelAndView("redirect:/collections.htm");
        }

        // The service returns a net.sf.json object here, so the plain Render is used;
        // getRecordById below uses RenderGson for a Gson object.
        JSONObject jsonMetadata = mediaBatchService.getMetadata(mediaId, collectionId);

        return JsonView.Render(jsonMetadata, request, response);
    }

    /**
     * Handle the request for record for the provided recordId
     *
     * @param recordId
     * @return JSONObject
     */
    @RequestMapping(value = "/get/record/{recordId}", method = RequestMethod.GET)
    public ModelAndView getRecordById(@PathVariable("recordId") String recordId,
                                    HttpServletRequest request, HttpServletResponse response) {

        String collectionId = SessionManager.getCollectionInContext(request);

        if (collectionId == null) {

            return new ModelAndView("redirect:/collections.htm");
        }

        // The record is looked up within the collection in context and returned as a Gson
        // JsonObject.
        JsonObject jsonData = mediaBatchService.getRecordById(collectionId, recordId);

        return JsonView.RenderGson(jsonData, request, response);
    }

    /**
     * Delete the specified record from the Batch
     *
     * @param batchId as String
     * @param recordId as String
     * @return ModelAndView of the batch.htm request
     */
    @RequestMapping(value = "/record/{recordId}/batch/{batchId}", method = RequestMethod.DELETE)
    public ModelAndView deleteRecordById(@PathVariable("recordId") String recordId,
                                         @PathVariable("batchId") String batchId,
                                         HttpServletRequest request, HttpServletResponse response) {
        Subject subject = SecurityUtils.getSubject();

        String collectionId = SessionManager.getCollectionInContext(request);

        if (collectionId == null) {

            return new ModelAndView("redirect:/collections.htm");
        }

        // Record deletion needs entity delete permission; the batch path is returned whether or
        // not anything was deleted.
        if (subject.isPermitted("delete:entity:" + collectionId)) {
            mediaBatchService.deleteRecordById(collectionId, recordId);
        }

        return JsonView.Render("/uploader/batch/" + batchId, request, response);
    }

    /**
     * Determine the current processing status of the elements given by the
     * request parameters "filesBeingProcessed" and "elementIdsBeingProcessed"
     * (file names paired with their batchElementIds)
     *
     * @param batchId as String
     * @return JSON with the processing status and the batch summary
     */

    @RequestMapping(value = "/elements/status/batch/{batchId}", method = RequestMethod.POST)
    public Object checkProcessingStatus(@PathVariable("batchId") String batchId,
                                        @RequestParam(value = "isBook", required = false, defaultValue = "false") boolean isBook,
                                        HttpServletRequest request, HttpServletResponse response) {
        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();

        String collectionId = SessionManager.getCollectionInContext(request);
        Map<String, Object> toReturn = new HashMap<String, Object>();
        // The two parameter arrays are paired by index. Example: files ["a.jpg", "b.csv"] with ids
        // ["11", "12"] map a.jpg to 11 and b.csv to 12; extra ids are ignored and a repeated file
        // name keeps the later id.
        String[] fileNames = request.getParameterValues("filesBeingProcessed");
        String[] elementIds = request.getParameterValues("elementIdsBeingProcessed");
        Map<String, String> filesBeingProcessed = new HashMap<String, String>();
        if (fileNames != null && elementIds != null) {
            try {
                for (int i = 0; i < fileNames.length; i++) {
                    filesBeingProcessed.put(fileNames[i], elementIds[i]);
                }
            } catch (Exception e) {
                // When there are fewer ids than file names the indexing throws, the whole map is
                // dropped, and the response then holds only the batch summary.
                filesBeingProcessed = null;
            }
        }
        List<InscribeMediaRecord> ims = new ArrayList<InscribeMediaRecord>();
        if (filesBeingProcessed != null) {
            String mediaFilenameString = "";
            String dataFilenameString = "";

            List<String> mediaFilenames = new ArrayList<String>();
            int i = 0;
            int j = 0;
            for (Map.Entry<String, String> entry : filesBeingProcessed.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }

                // The data file test is a case-sensitive suffix check with no dot: "list.csv" is a
                // data file, while "list.CSV" is treated as media.
                if (entry.getKey() != null &&
                        (entry.getKey().endsWith("csv") || entry.getKey().endsWith("xls")
                                || entry.getKey().endsWith("xml")
                                || entry.getKey().endsWith("mrc"))) {
                    if (j > 0) {
                        // Data file names are joined with "]|#", the same separator
                        // containsBatchElements splits on.
                        dataFilenameString += "]|#";
                    }
                    dataFilenameString += entry.getKey();
                    j++;
                } else {
                    if (i > 0) {
                        mediaFilenameString += "]|#";
                    }
                    mediaFilenameString += entry.getKey();
                    mediaFilenames.add(entry.getKey());
                    i++;
                }
            }

            // The runner is only asked when at least one media name exists; otherwise ims stays an
            // empty list and "mediaInfos" is an empty array.
            if (StringUtils.isNotBlank(mediaFilenameString)) {
                ims = mediaProcessorRunnerManager.getStatus(batchId, mediaFilenames);
            }
            if (ims != null) {
                // Passing the file-to-id map lets each media entry carry the batchElementId the
                // client sent for its file name.
                List<Object> mediaInfos = constructMediaInfos(ims, filesBeingProcessed, batchId, request);
                toReturn.put("mediaInfos", mediaInfos);
            }

            // Import status is requested even when no data file was listed; "dataFileInfos" is
            // only left out when the service returns null.
            List<FileImportStatus> fileImportStatusList = mediaBatchService.getImportStatusByFilenames(
                batchId, dataFilenameString);
            if (fileImportStatusList != null) {
                List<Object> dataFileInfos = constructDataFileInfos(fileImportStatusList);
                toReturn.put("dataFileInfos", dataFileInfos);
            }
        }

        // The summary is built on every call, including when the file pairing failed or no files
        // were sent.
        int batchElementCount = 0;
        int processedMediaCount = 0;
        int recordCount = 0;
        int queuedItemCount = 0;
        Map<String, Object> batchSummary = new HashMap<String, Object>();
        MediaBatch mediaBatch = mediaBatchService
                .getMediaBatchById(batchId, collectionId, (String) username);
        if (mediaBatch != null && mediaBatch.getBatchElements() != null) {
            // For a book batch only elements that are their own parent are counted. Example: ids
            // 1, 2 and 3, all with parent 1, count as one.
            if (!mediaBatch.isBookBatch()) {
                batchElementCount = mediaBatch.getBatchElements().size();
            } else {
                for (MediaBatchElement mbe : mediaBatch.getBatchElements()) {
                    if (mbe.getBatchElementId() == mbe.getParentElementId()) {
                        batchElementCount++;
                    }
                }
            }

        }
        processedMediaCount = mediaBatchService.getMediaResultCountByBatchId(batchId,
                collectionId);
        recordCount = mediaBatchService.getRecordCountByBatchId(batchId, collectionId);
        queuedItemCount = mediaProcessorRunnerManager.getItemCountInQueue();
        batchSummary.put("batchElementCount", batchElementCount);
        batchSummary.put("processedMediaCount", processedMediaCount);
        batchSummary.put("recordCount", recordCount);
        batchSummary.put("queuedItemCount", queuedItemCount);

        toReturn.put("batchSummary", batchSummary);
        return JsonView.Render(toReturn, request, response);
    }

    @RequestMapping(value = "/elements/summary/batch/{batchId}", method = RequestMethod.GET)
    @ResponseBody
    public Object getBatchSummary(@PathVariable("batchId")
                  String batchId, HttpServletRequest request) {

        // Counts media and records in the batch and writes them to the log; the counts are not
        // returned to the caller.
        String collectionId = SessionManager.getCollectionInContext(request);

        if (collectionId == null) {

            return new ModelAndView("redirect:/collections.htm");
        }

        int recordCount = 0;
        int mediaCount = 0;

        // Size -1 fetches every record, and the null display field string asks for no field
        // values.
        List<InscribeMediaRecord> imrs = mediaBatchService.getRecordsByBatch(batchId, collectionId, null, 0, -1);

        if (imrs != null) {
            for (InscribeMediaRecord imr : imrs) {
                // A record counts as media when its media id is positive and as a record when its
                // record id is non-empty, so one row can add to both counts.
                if (imr.getMedia().getMediaId() > 0) {
                    mediaCount++;
                }

                if (!StringUtils.isEmpty(imr.getRecordId())) {
                    recordCount++;
                }
            }
        }

        logger.info("Record count: " + recordCount + " media count: " + mediaCount);


        return false;
    }

    /**
     * Get the current batch template headings
     *
     * @return void (HTTPServletResponse with File)
     */
    @RequestMapping(value = "/upload/template/{batchId}", method = RequestMethod.GET)
    public void getTemplate(@PathVariable("batchId") String batchId, HttpServletRequest request, HttpServletResponse response) {
        String collectionId = SessionManager.getCollectionInContext(request);

        // With no collection in context the method returns without writing a body.
        if (collectionId == null) {

            return;
        }

        // The header row is made of the field map's values, not its keys, joined with commas in
        // map order. Example: {"f1": "Title", "f2": "Date"} gives "Title,Date".
        LinkedHashMap<String, String> fieldMap = mediaBatchService.getFieldList(collectionId, true);
        Collection collection = mediaProcessorService.getCollectionById(collectionId);
        String collectionName = collection.getCollectionName();
        String fieldHeader = "";
        int n = 0;
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            if (n != 0) {
                fieldHeader += ",";
            }
            fieldHeader += entry.getValue();
            n++;
        }
        response.setContentType("text/csv;charset=utf-8");
        // The CSV is sent as an attachment named after the collection.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + collectionName + ".csv\"");

        try {
            // A write failure is only printed, leaving the client with an empty or partial file.
            response.getWriter().write(fieldHeader);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start the mediaProcessor to match up files to data records
     *
     * @return redirect to the batch page
     */
    @RequestMapping(value = "/apply/links/batch/{batchId}", method = RequestMethod.GET)
    public ModelAndView doApplyLinks(@PathVariable("batchId") String batchId,
         @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
         @RequestParam(value = "book", required = false, defaultValue = "false") boolean isBookBatch,
         HttpServletRequest request, HttpServletResponse response) {
        int linkOption = 0;
        String autoLinkField = "";

        // The link option and link field come from the session, as stored by handleSettings and
        // defaulted by getBatch.
        linkOption = SessionManager.getAutoLinkOption(request);
        autoLinkField = SessionManager.getAutoLinkField(request);

        // Auto-linking is requested for every collection except the literal id "DEFAULT~0~0"; the
        // redirect happens in both cases.
        if (!collectionId.equals("DEFAULT~0~0")) {
            clientFileUploadService.requestAutoLinking(collectionId, linkOption, autoLinkField, batchId);
        }

        // The book flag picks the book batch page or the plain batch page for the redirect.
        return new ModelAndView("redirect:/" + (isBookBatch ? "book/" : "") + "batch/" + batchId);
    }

    /**
     * Handle the upload of the mapping file
     *
     * @return redirect to the batch page
     */
    @RequestMapping(value = "/file/upload/mappings/{batchId}", method = RequestMethod.POST)
    public ModelAndView doMappingFileUpload(@PathVariable("batchId") String batchId,
         @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
         @RequestParam(value = "book", required = false, defaultValue = "false") boolean isBookBatch,
         HttpServletRequest request, HttpServletResponse response) {
        int linkOption = 0;
        String autoLinkField = "";

        linkOption = SessionManager.getAutoLinkOption(request);
        autoLinkField = SessionManager.getAutoLinkField(request);

        SessionManager.getUsername(request);
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        multipartRequest.getMultiFileMap();
        CommonsMultipartFile mpf = (CommonsMultipartFile) multipartRequest.getFile("file");
        // The mapping file lands at queueDir/temp/batchId/name. Example: batch 42 and upload
        // "map.csv" give queueDir/temp/42/map.csv.
        String path = mediaProcessorRunnerManager.getQueueFileDir() + SEP + "temp";
        File batchDir = new File(path + SEP + batchId);
        // keep only the file name so the upload cannot leave the batch directory
        File mappingFile = new File(path + SEP + batchId + SEP + new File(mpf.getOriginalFilename()).getName());
        // Both checks use canonical paths: the batch directory must lie under temp, and the file
        // under the batch directory. A batchId of ".." resolves outside temp and is sent to the
        // collections page.
        if (!isInsideDirectory(new File(path), batchDir) || !isInsideDirectory(batchDir, mappingFile)) {
            return new ModelAndView("redirect:/collections.htm");
        }
        // The directory is only created after both checks pass, so a refused path creates nothing
        // on disk.
        batchDir.mkdirs();

        // The stream is closed by try-with-resources; if writing fails the error is logged and the
        // user returns to the batch page without the service being called.
        try (OutputStream out = new FileOutputStream(mappingFile)) {
            out.write(mpf.getBytes());
        } catch (Exception e) {
            logger.error("Could not write the mapping file " + mappingFile, e);
            return new ModelAndView("redirect:/" + (isBookBatch ? "book/" : "") + "batch/" + batchId);
        }
        if (!collectionId.equals("DEFAULT~0~0")) {
            // The service receives the written file together with the session's link option and
            // link field.
            clientFileUploadService.doMappingFileUpload(mappingFile, collectionId, batchId, linkOption, autoLinkField);
        }

        return new ModelAndView("redirect:/" + (isBookBatch ? "book/" : "") + "batch/" + batchId);
    }

    @RequestMapping(value = "/file/upload/data/log/existing/collectionId/{collectionId}/batchId/{batchId}", method = RequestMethod.GET)
    public
    @ResponseBody
    JSONObject checkDataImportLogExists(@PathVariable("collectionId") String collectionId,
         @PathVariable("batchId") String batchId,
         HttpServletRequest request, HttpServletResponse response) {

        // The HTTP status carries the answer, accepted when the log exists and no content when it
        // does not, while the body is always an empty JSON object.
        boolean logExists = mediaBatchService.checkDataImportLogExists(collectionId, batchId);

        if (logExists) {
            response.setStatus(HttpServletResponse.SC_ACCEPTED); //202
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT); //204
        }
        return new JSONObject();
    }

    @RequestMapping(value = "/file/upload/data/log/collectionId/{collectionId}/batchId/{batchId}", method = RequestMethod.GET)
    public byte[] getDataImportLog(@PathVariable("collectionId") String collectionId,
         @PathVariable("batchId") String batchId,
         HttpServletRequest request, HttpServletResponse response) {
        // The service supplies the log's file path; null ends the call with not found and no body.
        String filePath = mediaBatchService.getDataImportLog(collectionId, batchId);
        if (filePath == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND); //404
            return null;
        }

        try {
            File f = new File(filePath);
            // The headers are set before the first write so they still reach the client; the
            // download name is the last segment of the file path.
            OutputStream outStream = response.getOutputStream();
            response.setContentType("application/x-download");
            response.setHeader("Content-Disposition", "attachment; filename=" + f.getName());

            // The file is copied in 1024-byte chunks until read returns -1, and the input stream
            // is closed by try-with-resources.
            try (InputStream inStream = new FileInputStream(f)) {
                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = inStream.read(bytes)) != -1) {
                    outStream.write(bytes, 0, read);
                }
            }
            outStream.flush();
            outStream.close();
            response.flushBuffer();
        } catch (IOException e) {
            // An I/O failure is only printed, so the client may get a partial file.
            e.printStackTrace();
        }

        // The body has already been written to the response, so null is returned.
        return null;
    }

    /**
     * Format the inscribe media record data into a structure suitable for the client
     *
     * @param ims as List<InscribeMediaRecord> the media record data
     * @param filesBeingProcessed as Map<String, String> the items being processed
     * @param batchId as String the batch id
     * @param request as HttpServletRequest the incoming request
     * @return formatted data structure as List<Object>
     */
    private List<Object> constructMediaInfos(List<InscribeMediaRecord> ims,
             Map<String, String> filesBeingProcessed,
             String batchId,
             HttpServletRequest request) {
        // Builds one map per record with ids, thumbnail URL, source file name, batch id and
        // display field values; null input gives null.
        if (ims != null) {
            List<Object> mediaInfos = new ArrayList<Object>();

            for (InscribeMediaRecord im : ims) {
                Map<String, Object> mediaInfo = new HashMap<String, Object>();
                try {
                    // A failure reading the id is printed, and the entry is still added without an
                    // "id" key.
                    mediaInfo.put("id", im.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaInfo.put("mediaId", String.valueOf(im.getMediaId()));
                logger.error(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>url = " + im.getMedia().getUrlSize0());
                mediaInfo.put("recordId", im.getRecordId());

                // Types strictly between the image and book constants get icon URLs prefixed with
                // the context path, one by file extension and a default by type; any other type
                // keeps the media's own URL.
                if (im.getMedia().getType() > ImageFile.MEDIA_TYPE_IMAGE && im.getMedia().getType() < ImageFile.MEDIA_TYPE_BOOK) {
                    mediaInfo.put("urlSize0", request.getContextPath() +
                            MediaFileUtil.getDefaultMediaExtIconUrl(im.getMedia().getFileExt()));
                    mediaInfo.put("defaultUrl", request.getContextPath() +
                            MediaFileUtil.getDefaultMediaTypeIconUrl(im.getMedia().getType()));
                } else {
                    mediaInfo.put("urlSize0", im.getMedia().getUrlSize0());
                }

                mediaInfo.put("srcFileName", im.getMedia().getFileName());
                if (filesBeingProcessed != null) {
                    // The element id is looked up by the media's file name in the map built by
                    // checkProcessingStatus; a name the client did not send maps to null.
                    mediaInfo.put("batchElementId", filesBeingProcessed.get(im.getMedia().getFileName()));
                }
                mediaInfo.put("batchId", batchId);
                mediaInfo.put("displayFieldValues", im.getFieldValueMap());
                mediaInfos.add(mediaInfo);
            }
            return mediaInfos;
        }
        return null;
    }

    /**
     * Format the data file import status for the client
     *
     * @param statusList as List<FileImportStatus> the status to be formatted
     * @return the formatted data structure as List<Object>
     */
    private List<Object> constructDataFileInfos(List<FileImportStatus> statusList) {
        // Copies each import status into a map of file name, record counts, status and messages;
        // null input gives null.
        if (statusList != null) {
            List<Object> dataFileInfos = new ArrayList<Object>();

            for (FileImportStatus fis : statusList) {
                Map<String, Object> dataFileInfo = new HashMap<String, Object>();
                try {
                    // A failure reading the file name is printed, and the entry is still added
                    // without a "filename" key.
                    dataFileInfo.put("filename", fis.getFileName());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dataFileInfo.put("successfulRecordCount", fis.getSuccessfulRecordCount());
                dataFileInfo.put("totalRecordCount", fis.getTotalRecordCount());
                dataFileInfo.put("status", fis.getStatus());
                dataFileInfo.put("messages", fis.getMessages());

                dataFileInfos.add(dataFileInfo);
            }
            return dataFileInfos;
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, and any IOException is
     * treated as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // A separator is appended to the base so "/q/temp2" does not count as inside
            // "/q/temp"; the base path itself fails the test too, since "/q/temp" does not start
            // with "/q/temp/".
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Determine if the specified item is in the processing queue
     *
     * @param itemsInQueue as List<Map<String, String>> list of items in the processing queue
     * @param batchId as String the batch id
     * @param fileName as String the fileName to attempt to match against the itemsInQueue
     * @return a boolean indicating whether the item is in the queue
     */
    private boolean isItemInQueue(List<Map<String, String>> itemsInQueue, String batchId, String fileName) {
        // Each queue entry is a map with "fileName" and "batchId" keys; an item matches only when
        // both values are equal, compared with case. A null or empty queue gives false.
        if (itemsInQueue != null && itemsInQueue.size() != 0) {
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
     * Spring injects each service through these setters after construction; no handler assigns the
     * fields.
     */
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
    public void setMediaProcessorRunnerManager(MediaProcessorRunnerManager mediaProcessorRunnerManager) {
        this.mediaProcessorRunnerManager = mediaProcessorRunnerManager;
    }

    @Autowired
    public void setAuthorityBatchService(
                                           AuthorityBatchService authorityBatchService) {
        this.authorityBatchService = authorityBatchService;
    }
}
