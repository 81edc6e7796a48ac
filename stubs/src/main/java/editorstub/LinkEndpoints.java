// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

import com.lunaimaging.inscribe.domain.jaxb.StringMap;

/**
 * Links between a batch's records and media: by record id and media id, by a mappings file, and
 * by a link field whose value in a record names a media file (with or without its extension).
 */
public class LinkEndpoints {

    /** The uploader's linking options: unlinked media or any media of the collection; any other value means the batch's media. */
    static final int UNLINKED_MEDIA = 1;
    static final int ANY_MEDIA = 2;

    private final EditorStore store;

    public LinkEndpoints(EditorStore store) {
        this.store = store;
    }

    public static void register(EditorServer server) {
        LinkEndpoints endpoints = new LinkEndpoints(server.getStore());
        server.register("uploaderwebservice/saveMediaMappings", endpoints::saveMediaMappings);
        server.register("uploaderfilereceiver/file/upload/mappings", endpoints::mappingsUpload);
        server.register("uploaderwebservice/doAutoLinking", endpoints::doAutoLinking);
        server.register("uploaderwebservice/links", endpoints::links);
    }

    /** recordToMediaMappings maps record ids to media ids (or file names of the batch's media). */
    void saveMediaMappings(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = batch(request);
        StringMap mappings = request.xmlPart("recordToMediaMappings", StringMap.class);
        if (mappings == null) {
            throw new IllegalArgumentException("Missing recordToMediaMappings");
        }
        for (Map.Entry<String, String> entry : mappings.getFieldMap().entrySet()) {
            EditorStore.RecordInfo record = store.getRecord(Long.parseLong(entry.getKey().trim()));
            EditorStore.MediaInfo media = media(info, entry.getValue());
            if (media == null || !record.collectionId.equals(info.collectionId)) {
                throw new IllegalArgumentException("Cannot link record " + entry.getKey() + " to media " + entry.getValue());
            }
            record.mediaIds.add(media.id);
        }
        response.text("1");
    }

    /**
     * A csv file of rows "record, media": the record by its id or by its value in autoLinkField,
     * the media by its id or file name in the batch; rows that match nothing are skipped. Answers the number of links made.
     */
    void mappingsUpload(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = batch(request);
        String field = request.param("autoLinkField", "");
        int links = 0;
        for (FileItem item : request.getFiles()) {
            for (List<String> row : RecordEndpoints.csv(item.getString(StandardCharsets.UTF_8.name()))) {
                EditorStore.MediaInfo media = row.size() < 2 ? null : media(info, row.get(1));
                String key = row.get(0).trim();
                for (EditorStore.RecordInfo record : store.getRecordsOfBatch(info.batch.getBatchId())) {
                    if (media != null && (key.equals(String.valueOf(record.id)) || key.equalsIgnoreCase(record.fields.get(field)))
                            && record.mediaIds.add(media.id)) {
                        links++;
                    }
                }
            }
        }
        response.text(String.valueOf(links));
    }

    /** Links the media that autoLinkOption chooses to the batch's records whose autoLinkField names them. */
    void doAutoLinking(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = batch(request);
        String field = linkField(request.param("autoLinkField"));
        int option = request.intParam("autoLinkOption", 0);
        List<EditorStore.MediaInfo> candidates = new ArrayList<>();
        for (EditorStore.BatchInfo batch : store.getBatches(info.collectionId)) {
            for (EditorStore.MediaInfo media : store.getMediaOfBatch(batch.batch.getBatchId())) {
                if (option == ANY_MEDIA || (option == UNLINKED_MEDIA ? store.getRecordsOfMedia(media.id).isEmpty() : batch == info)) {
                    candidates.add(media);
                }
            }
        }
        int links = 0;
        for (EditorStore.MediaInfo media : candidates) {
            links += link(info, field, media, media.fileName);
        }
        created(response, links);
    }

    /** Links the batch's media of the given filename to the batch's records whose linkField names it. */
    void links(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = batch(request);
        String field = linkField(request.param("linkField"));
        EditorStore.MediaInfo media = media(info, request.required("filename"));
        if (media == null) {
            throw new IllegalArgumentException("No media " + request.param("filename") + " in batch " + info.batch.getBatchId());
        }
        boolean linked = !store.getRecordsOfMedia(media.id).isEmpty();
        created(response, request.intParam("linkOption", 0) == UNLINKED_MEDIA && linked ? 0
                : link(info, field, media, request.param("filename")));
    }

    /** Links the media to the batch's records whose field holds fileName, with or without its extension. */
    private int link(EditorStore.BatchInfo info, String field, EditorStore.MediaInfo media, String fileName) {
        int links = 0;
        for (EditorStore.RecordInfo record : store.getRecordsOfBatch(info.batch.getBatchId())) {
            String value = StringUtils.trimToEmpty(record.fields.get(field));
            if (!value.isEmpty() && (value.equalsIgnoreCase(fileName)
                    || value.equalsIgnoreCase(FilenameUtils.getBaseName(fileName))) && record.mediaIds.add(media.id)) {
                links++;
            }
        }
        return links;
    }

    /**
     * The media by id, or the media of the batch with that file name or, when none has it (before
     * the media is finalized under its source name), the last with the same base name; null when none.
     */
    private EditorStore.MediaInfo media(EditorStore.BatchInfo info, String idOrName) {
        String key = StringUtils.trimToEmpty(idOrName);
        if (StringUtils.isNumeric(key) && !key.isEmpty()) {
            return store.getMedia(Long.parseLong(key));
        }
        EditorStore.MediaInfo found = null;
        for (EditorStore.MediaInfo media : store.getMediaOfBatch(info.batch.getBatchId())) {
            if (key.equalsIgnoreCase(media.fileName)) {
                return media;
            }
            if (FilenameUtils.getBaseName(key).equalsIgnoreCase(FilenameUtils.getBaseName(media.fileName))) {
                found = media;
            }
        }
        return found;
    }

    private static String linkField(String field) {
        if (StringUtils.isBlank(field)) {
            throw new IllegalArgumentException("No link field");
        }
        return field;
    }

    private static void created(Response response, int links) throws Exception {
        response.header("numOfLinks", String.valueOf(links));
        response.text(Response.CREATED, String.valueOf(links));
    }

    private EditorStore.BatchInfo batch(Request request) {
        return store.getBatch(request.required("collectionId"), request.requiredLong("batchId"));
    }
}
