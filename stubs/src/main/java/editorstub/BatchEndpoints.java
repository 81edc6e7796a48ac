// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.FileImportStatusList;
import com.lunaimaging.inscribe.domain.jaxb.MediaBatchList;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;
import com.lunaimaging.orion.editor.domain.jaxb.InscribeMediaRecordList;

/** Media and book batches: create, list, read, change, delete, their elements, their items and counts. */
public class BatchEndpoints {

    /** How the uploader joins file names in a list. */
    private static final String NAME_SEPARATOR = "]|#";

    private final EditorStore store;

    public BatchEndpoints(EditorStore store) {
        this.store = store;
    }

    public static void register(EditorServer server) {
        BatchEndpoints endpoints = new BatchEndpoints(server.getStore());
        server.register("uploaderwebservice/createMediaBatch", endpoints::createMediaBatch);
        server.register("uploaderwebservice/createBookBatch", endpoints::createBookBatch);
        server.register("uploaderwebservice/getMediaBatches", endpoints::getMediaBatches);
        server.register("uploaderwebservice/getMediaBatchById", endpoints::getMediaBatchById);
        server.register("uploaderwebservice/updateMediaBatch", endpoints::updateMediaBatch);
        server.register("uploaderwebservice/changeBatchName", endpoints::changeBatchName);
        server.register("uploaderwebservice/deleteMediaBatch", endpoints::deleteMediaBatch);
        server.register("uploaderwebservice/updateMediaBatchElement", endpoints::updateMediaBatchElement);
        server.register("uploaderwebservice/deleteMediaBatchElement", endpoints::deleteMediaBatchElement);
        server.register("uploaderwebservice/getRecordsByBatch", endpoints::getRecordsByBatch);
        server.register("uploaderwebservice/getMediaResultCountByBatchId", endpoints::getMediaResultCountByBatchId);
        server.register("uploaderwebservice/getRecordCountByBatchId", endpoints::getRecordCountByBatchId);
        server.register("uploaderwebservice/fileimport/status", endpoints::fileImportStatus);
    }

    /** Answers the new batch's id. */
    void createMediaBatch(Request request, Response response) throws Exception {
        response.text(String.valueOf(store.createBatch(request.required("collectionId"), 0, null).batch.getBatchId()));
    }

    void createBookBatch(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = store.createBatch(request.required("collectionId"), MediaBatch.BATCH_TYPE_BOOK, null);
        response.text(String.valueOf(info.batch.getBatchId()));
    }

    /** The collection's media batches, or its book batches with isBook=true, newest first; never its authority batches. */
    void getMediaBatches(Request request, Response response) throws Exception {
        boolean isBook = request.booleanParam("isBook");
        List<MediaBatch> batches = new ArrayList<>();
        for (EditorStore.BatchInfo info : store.getBatches(request.required("collectionId"))) {
            if (info.authorityName == null && info.batch.isBookBatch() == isBook) {
                batches.add(0, info.batch);
            }
        }
        response.xml(new MediaBatchList(batches));
    }

    void getMediaBatchById(Request request, Response response) throws Exception {
        response.xml(batch(request, "mediaBatchId").batch);
    }

    /** Takes the name and the elements of the batch sent; new elements get ids. */
    void updateMediaBatch(Request request, Response response) throws Exception {
        MediaBatch sent = request.xmlPart("mediaBatch", MediaBatch.class);
        if (sent == null) {
            throw new IllegalArgumentException("Missing mediaBatch");
        }
        EditorStore.BatchInfo info = store.getBatch(request.required("collectionId"), sent.getBatchId());
        if (StringUtils.isNotBlank(sent.getBatchName())) {
            info.batch.setBatchName(sent.getBatchName());
        }
        List<MediaBatchElement> elements = info.batch.getBatchElements();
        elements.clear();
        for (MediaBatchElement element : sent.getBatchElements()) {
            store.assignElementId(element);
            elements.add(element);
        }
        response.xml(info.batch);
    }

    void changeBatchName(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = batch(request, "batchId");
        String name = request.param("batchName");
        if (StringUtils.isBlank(name)) {
            response.text("0");
            return;
        }
        info.batch.setBatchName(name.trim());
        response.text("1");
    }

    /** deleteTarget says what goes with the batch: "Media", "Record" or "xMediaRec" (both); entityName names an authority batch's authority. */
    void deleteMediaBatch(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = batch(request, "batchId");
        String entityName = request.param("entityName");
        if (entityName != null && !entityName.equals(info.authorityName)) {
            response.failure("Batch " + info.batch.getBatchId() + " is not a batch of authority " + entityName);
            return;
        }
        String target = request.param("deleteTarget", "");
        boolean withMedia = target.equalsIgnoreCase("Media") || target.equalsIgnoreCase("xMediaRec");
        boolean withRecords = target.equalsIgnoreCase("Record") || target.equalsIgnoreCase("xMediaRec");
        store.deleteBatch(info.batch.getBatchId(), withMedia, withRecords);
        response.text("1");
    }

    /** Adds the element sent (id 0) or replaces the one of its id; answers the whole batch. */
    void updateMediaBatchElement(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = batch(request, "batchId");
        MediaBatchElement element = request.xmlPart("mediaBatchElement", MediaBatchElement.class);
        if (element == null) {
            throw new IllegalArgumentException("Missing mediaBatchElement");
        }
        store.saveElement(info, element);
        response.xml(info.batch);
    }

    void deleteMediaBatchElement(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = batch(request, "batchId");
        long elementId = request.requiredLong("batchElementId");
        if (!store.removeElement(info, elementId)) {
            response.failure("No element " + elementId + " in batch " + info.batch.getBatchId());
            return;
        }
        response.text("1");
    }

    /**
     * The items of the batch, offset and size (-1 for all) paging them: one row per record and
     * linked media (unless isMediaOnly=true), then one per media of the batch not shown yet, with
     * the fields of a record linked to it. fieldList names the fields wanted.
     */
    void getRecordsByBatch(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = batch(request, "mediaBatchId");
        long batchId = info.batch.getBatchId();
        String fieldList = request.param("fieldList");
        List<InscribeMediaRecord> rows = new ArrayList<>();
        Set<Long> shownMedia = new HashSet<>();
        if (!request.booleanParam("isMediaOnly")) {
            for (EditorStore.RecordInfo record : store.getRecordsOfBatch(batchId)) {
                if (record.mediaIds.isEmpty()) {
                    rows.add(store.row(record.id, null, record, fieldList));
                }
                for (long mediaId : record.mediaIds) {
                    rows.add(store.row(record.id, store.getMedia(mediaId), record, fieldList));
                    shownMedia.add(mediaId);
                }
            }
        }
        for (EditorStore.MediaInfo media : store.getMediaOfBatch(batchId)) {
            if (!shownMedia.contains(media.id)) {
                List<EditorStore.RecordInfo> records = store.getRecordsOfMedia(media.id);
                rows.add(store.row(media.id, media, records.isEmpty() ? null : records.get(0), fieldList));
            }
        }
        int offset = Math.max(0, Math.min(request.intParam("offset", 0), rows.size()));
        int size = request.intParam("size", -1);
        int end = size < 0 ? rows.size() : Math.min(rows.size(), offset + size);
        response.xml(new InscribeMediaRecordList(new ArrayList<>(rows.subList(offset, end))));
    }

    /** The number of media made in the batch. */
    void getMediaResultCountByBatchId(Request request, Response response) throws Exception {
        response.text(String.valueOf(store.getMediaOfBatch(batch(request, "mediaBatchId").batch.getBatchId()).size()));
    }

    /** The number of records imported into the batch. */
    void getRecordCountByBatchId(Request request, Response response) throws Exception {
        response.text(String.valueOf(store.getRecordsOfBatch(batch(request, "mediaBatchId").batch.getBatchId()).size()));
    }

    /** The import status of the batch's data files, of those named in fileNames when given. */
    void fileImportStatus(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = store.getBatch(request.requiredLong("batchId"));
        String fileNames = request.param("fileNames");
        Set<String> wanted = fileNames == null ? null
                : new HashSet<>(Arrays.asList(StringUtils.splitByWholeSeparator(fileNames, NAME_SEPARATOR)));
        List<FileImportStatus> found = new ArrayList<>();
        for (FileImportStatus status : info.importStatus) {
            if (wanted == null || wanted.contains(status.getFileName())) {
                found.add(status);
            }
        }
        response.xml(new FileImportStatusList(found));
    }

    /** The batch named by the parameter, in the collection named by collectionId. */
    private EditorStore.BatchInfo batch(Request request, String idParam) {
        return store.getBatch(request.required("collectionId"), request.requiredLong(idParam));
    }
}
