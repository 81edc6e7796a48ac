// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import com.lunaimaging.inscribe.domain.BatchRestrictionOptions;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

/**
 * Everything the editor server keeps: the collections of its settings file and, in memory, what
 * the uploader sends. Handlers run one at a time under this store's lock (see EditorServer), so
 * the store itself does no locking. Unknown ids throw IllegalArgumentException, which the server
 * answers with METHOD_FAILURE and a LunaStatus header.
 */
public class EditorStore {

    /** A collection of the settings file. */
    public static class CollectionInfo {
        public String id;
        public String name;
        public List<String> fields = new ArrayList<>();
        public boolean imageAnalysis;
        /** Authority name to its fields, in the order of the settings file. */
        public Map<String, List<String>> authorities = new LinkedHashMap<>();

        public Collection toCollection() {
            Collection collection = new Collection(id, name);
            collection.setImageAnalysisEnabled(imageAnalysis);
            return collection;
        }
    }

    /** A media batch (also a book batch or an authority batch) with what MediaBatch does not carry. */
    public static class BatchInfo {
        public MediaBatch batch = new MediaBatch();
        public String collectionId;
        /** The authority of an authority batch; null for media and book batches. */
        public String authorityName;
        public BatchRestrictionOptions restriction;
        public List<FileImportStatus> importStatus = new ArrayList<>();
        /** The log of the batch's data imports; null until one ran. */
        public StringBuilder importLog;
    }

    /** A media made from uploaded files. */
    public static class MediaInfo {
        public long id;
        public String collectionId;
        public long batchId;
        public String fileName;
        public String fileExt;
        public int type;
        public String urlSize0;
        /** The uploaded files under the part name each came with (e.g. Size0, JP2K, SOURCE). */
        public Map<String, File> files = new LinkedHashMap<>();
        /** The metadata JSON last sent for this media; null when none. */
        public String metadata;
        public List<SupplInfo> supplementals = new ArrayList<>();
        /** The image analysis options asked for this media (e.g. LABEL_DETECTION). */
        public Set<String> imageAnalysis = new LinkedHashSet<>();

        public InscribeMedia toInscribeMedia() {
            return new InscribeMedia(id, fileName, fileExt, type, urlSize0);
        }
    }

    /** A supplemental file of a media. */
    public static class SupplInfo {
        public long id;
        public String fileName;
        public File file;
        public String metadata;
    }

    /** A record, or an authority record, imported into a batch. */
    public static class RecordInfo {
        public long id;
        public String collectionId;
        public long batchId;
        /** The authority of an authority record; null for records. */
        public String authorityName;
        public Map<String, String> fields = new LinkedHashMap<>();
        public Set<Long> mediaIds = new LinkedHashSet<>();
        /** Whether the record is enabled (shown) when imported; the uploader's auto-enable setting. */
        public boolean enabled = true;
    }

    private final File dataDir;
    private final String allowedFileExtensions;
    private final Map<String, CollectionInfo> collections = new LinkedHashMap<>();
    private final Map<Long, BatchInfo> batches = new LinkedHashMap<>();
    private final Map<Long, MediaInfo> media = new LinkedHashMap<>();
    private final Map<Long, RecordInfo> records = new LinkedHashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();

    /** Reads the collections from the settings (see editor-server.properties); files go to a new temporary directory. */
    public EditorStore(Properties settings) throws IOException {
        this.dataDir = Files.createTempDirectory("editor-server").toFile();
        this.allowedFileExtensions = settings.getProperty("allowedFileExtensions", "");
        for (String id : list(settings.getProperty("collections"))) {
            String key = "collection." + id + ".";
            CollectionInfo collection = new CollectionInfo();
            collection.id = id;
            collection.name = settings.getProperty(key + "name", id);
            collection.fields = list(settings.getProperty(key + "fields"));
            collection.imageAnalysis = Boolean.parseBoolean(settings.getProperty(key + "imageAnalysis"));
            for (String authority : list(settings.getProperty(key + "authorities"))) {
                collection.authorities.put(authority, list(settings.getProperty(key + "authority." + authority + ".fields")));
            }
            collections.put(id, collection);
        }
    }

    /** The directory under which uploaded files are kept. */
    public File getDataDir() {
        return dataDir;
    }

    /** A directory under the data directory, created if missing. */
    public File dir(String... names) {
        File dir = dataDir;
        for (String name : names) {
            dir = new File(dir, name);
        }
        dir.mkdirs();
        return dir;
    }

    /** The next id of a kind of object ("batch", "element", "media", "record", "suppl", ...), starting at 1. */
    public long nextId(String kind) {
        long id = lastIds.getOrDefault(kind, 0L) + 1;
        lastIds.put(kind, id);
        return id;
    }

    public String getAllowedFileExtensions() {
        return allowedFileExtensions;
    }

    public List<CollectionInfo> getCollections() {
        return new ArrayList<>(collections.values());
    }

    public CollectionInfo getCollection(String collectionId) {
        CollectionInfo collection = collections.get(collectionId);
        if (collection == null) {
            throw new IllegalArgumentException("No collection " + collectionId);
        }
        return collection;
    }

    /** A new batch; batchType is 0 or MediaBatch.BATCH_TYPE_BOOK, authorityName is null except for authority batches. */
    public BatchInfo createBatch(String collectionId, int batchType, String authorityName) {
        getCollection(collectionId);
        BatchInfo info = new BatchInfo();
        info.collectionId = collectionId;
        info.authorityName = authorityName;
        info.batch.setBatchId(nextId("batch"));
        info.batch.setBatchType(batchType);
        info.batch.setBatchName((authorityName == null ? "" : authorityName + " ") + "Batch " + info.batch.getBatchId());
        batches.put(info.batch.getBatchId(), info);
        return info;
    }

    public BatchInfo getBatch(long batchId) {
        BatchInfo info = batches.get(batchId);
        if (info == null) {
            throw new IllegalArgumentException("No media batch " + batchId);
        }
        return info;
    }

    /** The batch, which must belong to the collection. */
    public BatchInfo getBatch(String collectionId, long batchId) {
        BatchInfo info = getBatch(batchId);
        if (!info.collectionId.equals(collectionId)) {
            throw new IllegalArgumentException("Media batch " + batchId + " is not in collection " + collectionId);
        }
        return info;
    }

    /** All batches of the collection (media, book and authority batches), oldest first. */
    public List<BatchInfo> getBatches(String collectionId) {
        List<BatchInfo> found = new ArrayList<>();
        for (BatchInfo info : batches.values()) {
            if (info.collectionId.equals(collectionId)) {
                found.add(info);
            }
        }
        return found;
    }

    /** Removes the batch and, when asked, its media and its records. */
    public void deleteBatch(long batchId, boolean withMedia, boolean withRecords) {
        getBatch(batchId);
        batches.remove(batchId);
        if (withMedia) {
            for (MediaInfo info : getMediaOfBatch(batchId)) {
                removeMedia(info.id);
            }
        }
        if (withRecords) {
            for (RecordInfo info : getRecordsOfBatch(batchId)) {
                records.remove(info.id);
            }
        }
    }

    /** Gives a new element its id; a top-level element is its own parent. */
    public void assignElementId(MediaBatchElement element) {
        if (element.getBatchElementId() <= 0) {
            element.setBatchElementId(nextId("element"));
        }
        if (element.getParentElementId() <= 0) {
            element.setParentElementId((int) element.getBatchElementId());
        }
    }

    /** Adds a new element (id 0) to the batch or replaces the element of the same id. */
    public MediaBatchElement saveElement(BatchInfo info, MediaBatchElement element) {
        List<MediaBatchElement> elements = info.batch.getBatchElements();
        if (element.getBatchElementId() > 0) {
            for (int i = 0; i < elements.size(); i++) {
                if (elements.get(i).getBatchElementId() == element.getBatchElementId()) {
                    elements.set(i, element);
                    return element;
                }
            }
            throw new IllegalArgumentException("No element " + element.getBatchElementId() + " in batch " + info.batch.getBatchId());
        }
        assignElementId(element);
        elements.add(element);
        return element;
    }

    /** Removes the element and the elements it is the parent of (the pages of a book). */
    public boolean removeElement(BatchInfo info, long elementId) {
        return info.batch.getBatchElements().removeIf(
                e -> e.getBatchElementId() == elementId || e.getParentElementId() == elementId);
    }

    public MediaInfo addMedia(String collectionId, long batchId, String fileName) {
        MediaInfo info = new MediaInfo();
        info.id = nextId("media");
        info.collectionId = collectionId;
        info.batchId = batchId;
        info.fileName = fileName;
        media.put(info.id, info);
        return info;
    }

    public MediaInfo getMedia(long mediaId) {
        MediaInfo info = media.get(mediaId);
        if (info == null) {
            throw new IllegalArgumentException("No media " + mediaId);
        }
        return info;
    }

    /** Removes the media, its links from records and the elements of its batch that hold it. */
    public void removeMedia(long mediaId) {
        BatchInfo info = batches.get(getMedia(mediaId).batchId);
        media.remove(mediaId);
        for (RecordInfo record : records.values()) {
            record.mediaIds.remove(mediaId);
        }
        if (info == null) {
            return;
        }
        for (MediaBatchElement element : List.copyOf(info.batch.getBatchElements())) {
            if (element.getMedia() != null && element.getMedia().getMediaId() == mediaId) {
                removeElement(info, element.getBatchElementId());
            }
        }
    }

    public List<MediaInfo> getMediaOfBatch(long batchId) {
        List<MediaInfo> found = new ArrayList<>();
        for (MediaInfo info : media.values()) {
            if (info.batchId == batchId) {
                found.add(info);
            }
        }
        return found;
    }

    /** A new supplemental file of the media; the file is already saved. */
    public SupplInfo addSupplemental(MediaInfo mediaInfo, String fileName, File file) {
        SupplInfo info = new SupplInfo();
        info.id = nextId("suppl");
        info.fileName = fileName;
        info.file = file;
        mediaInfo.supplementals.add(info);
        return info;
    }

    public RecordInfo addRecord(String collectionId, long batchId, String authorityName) {
        RecordInfo info = new RecordInfo();
        info.id = nextId("record");
        info.collectionId = collectionId;
        info.batchId = batchId;
        info.authorityName = authorityName;
        records.put(info.id, info);
        return info;
    }

    public RecordInfo getRecord(long recordId) {
        RecordInfo info = records.get(recordId);
        if (info == null) {
            throw new IllegalArgumentException("No record " + recordId);
        }
        return info;
    }

    public void removeRecord(long recordId) {
        getRecord(recordId);
        records.remove(recordId);
    }

    /** The records of the batch (authority records too, in an authority batch). */
    public List<RecordInfo> getRecordsOfBatch(long batchId) {
        List<RecordInfo> found = new ArrayList<>();
        for (RecordInfo info : records.values()) {
            if (info.batchId == batchId) {
                found.add(info);
            }
        }
        return found;
    }

    /** The records of the collection linked to the media. */
    public List<RecordInfo> getRecordsOfMedia(long mediaId) {
        List<RecordInfo> found = new ArrayList<>();
        for (RecordInfo info : records.values()) {
            if (info.mediaIds.contains(mediaId)) {
                found.add(info);
            }
        }
        return found;
    }

    /**
     * One result row: a media, a record, or both when linked. fieldList names the fields wanted,
     * separated by commas; blank means all of the record's fields.
     */
    public InscribeMediaRecord row(long id, MediaInfo mediaInfo, RecordInfo record, String fieldList) {
        Map<String, String> values = new LinkedHashMap<>();
        if (record != null) {
            if (StringUtils.isBlank(fieldList)) {
                values.putAll(record.fields);
            } else {
                for (String field : StringUtils.split(fieldList, ',')) {
                    values.put(field.trim(), StringUtils.defaultString(record.fields.get(field.trim())));
                }
            }
        }
        return new InscribeMediaRecord(id,
                mediaInfo == null ? null : mediaInfo.toInscribeMedia(),
                record == null ? null : String.valueOf(record.id),
                values);
    }

    /** The comma-separated items of a setting, trimmed; empty for a missing setting. */
    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }
}
