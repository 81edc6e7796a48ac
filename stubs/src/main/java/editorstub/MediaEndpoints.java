// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import com.lunaimaging.inscribe.domain.ImageResFile;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;
import com.lunaimaging.orion.editor.domain.jaxb.InscribeMediaList;
import com.lunaimaging.orion.editor.domain.jaxb.InscribeMediaRecordList;

/** Media made from received files: create, save, metadata, finalize the batch element, list, delete. */
public class MediaEndpoints {

    private final EditorStore store;

    public MediaEndpoints(EditorStore store) {
        this.store = store;
    }

    public static void register(EditorServer server) {
        MediaEndpoints endpoints = new MediaEndpoints(server.getStore());
        server.register("uploaderwebservice/addMediaFilesData", endpoints::addMediaFilesData);
        server.register("uploaderwebservice/saveMediaToEditor", endpoints::saveMediaToEditor);
        server.register("uploaderwebservice/addMetadata", endpoints::addMetadata);
        server.register("uploaderwebservice/getMetadata", endpoints::getMetadata);
        server.register("uploaderwebservice/finalizeMediaBatchElement", endpoints::finalizeMediaBatchElement);
        server.register("uploaderwebservice/getMediasByBatch", endpoints::getMediasByBatch);
        server.register("uploaderwebservice/deleteMediaById", endpoints::deleteMediaById);
    }

    /**
     * Makes a media of the received files named in the list (moved to media/<id>/<part name>/; a
     * book's page folder, named by its .book file, to media/<id>/BOOK);
     * it is named after the source file when sent, else after the first file. Answers the media.
     */
    void addMediaFilesData(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = store.getBatch(request.required("collectionId"), request.requiredLong("batchId"));
        ImageResFileList list = request.xmlPart("imageResFileList", ImageResFileList.class);
        if (list == null || list.getCount() == 0) {
            throw new IllegalArgumentException("Missing imageResFileList");
        }
        Set<String> names = new HashSet<>();
        ImageResFile named = list.getImageResFiles().get(0);
        for (ImageResFile file : list.getImageResFiles()) {
            names.add(FilenameUtils.getName(file.getSpsUrl()));
            named = "SOURCE".equals(file.getFormat()) ? file : named;
        }
        EditorStore.MediaInfo media = store.addMedia(info.collectionId, info.batch.getBatchId(), named.getResFileName());
        File[] parts = store.dir("received", String.valueOf(media.batchId)).listFiles();
        for (File part : parts == null ? new File[0] : parts) {
            for (String name : names) {
                File file = new File(part, name);
                if (file.isFile()) {
                    File kept = new File(store.dir("media", String.valueOf(media.id), part.getName()), name);
                    FileUtils.moveFile(file, kept);
                    media.files.put(part.getName(), kept);
                }
                // the .book file names the book whose pages were received in a folder (file name cleaned as the uploader does)
                File book = new File(part, FilenameUtils.getBaseName(name).replaceAll("[^a-zA-Z0-9.-]", "_"));
                if (name.endsWith(".book") && book.isDirectory()) {
                    File kept = new File(store.dir("media", String.valueOf(media.id)), part.getName());
                    FileUtils.moveDirectory(book, kept);
                    media.files.put(part.getName(), kept);
                }
            }
        }
        if (media.files.isEmpty()) {
            store.removeMedia(media.id);
            response.failure("None of the media's files were received");
            return;
        }
        media.fileExt = FilenameUtils.getExtension(media.fileName);
        media.type = named.getMediaType();
        media.urlSize0 = media.files.containsKey("Size0") ? media.files.get("Size0").toURI().toString() : null;
        response.xml(new Media(media.id));
    }

    void saveMediaToEditor(Request request, Response response) throws Exception {
        EditorStore.MediaInfo media = media(store, request);
        if (media.batchId != request.requiredLong("batchId")) {
            response.failure("Media " + media.id + " is not in batch " + request.param("batchId"));
            return;
        }
        response.text("1");
    }

    void addMetadata(Request request, Response response) throws Exception {
        media(store, request).metadata = request.required("uploadResponseJson");
        response.status(Response.CREATED);
    }

    /** The metadata JSON last sent; {} when none. */
    void getMetadata(Request request, Response response) throws Exception {
        String metadata = media(store, request).metadata;
        response.json(Response.OK, metadata == null ? "{}" : metadata);
    }

    /**
     * Saves the element sent; its media takes the element's file name. Answers a row of the media
     * for each record linked to it (one without a record when none), with the fields of fieldList.
     */
    void finalizeMediaBatchElement(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = store.getBatch(request.required("collectionId"), request.requiredLong("batchId"));
        MediaBatchElement element = request.xmlPart("mediaBatchElement", MediaBatchElement.class);
        if (element == null) {
            throw new IllegalArgumentException("Missing mediaBatchElement");
        }
        store.saveElement(info, element);
        List<InscribeMediaRecord> rows = new ArrayList<>();
        if (element.getMedia() != null && element.getMedia().getMediaId() > 0) {
            EditorStore.MediaInfo media = store.getMedia(element.getMedia().getMediaId());
            media.fileName = element.getSrcFileName();
            media.fileExt = FilenameUtils.getExtension(media.fileName);
            String fieldList = request.param("fieldList");
            for (EditorStore.RecordInfo record : store.getRecordsOfMedia(media.id)) {
                rows.add(store.row(record.id, media, record, fieldList));
            }
            if (rows.isEmpty()) {
                rows.add(store.row(media.id, media, null, fieldList));
            }
        }
        response.xml(new InscribeMediaRecordList(rows));
    }

    /** The media of the batch, those of the file name mediaFileName when given. */
    void getMediasByBatch(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = store.getBatch(request.required("collectionId"), request.requiredLong("mediaBatchId"));
        String fileName = request.param("mediaFileName");
        List<InscribeMedia> medias = new ArrayList<>();
        for (EditorStore.MediaInfo media : store.getMediaOfBatch(info.batch.getBatchId())) {
            if (fileName == null || fileName.equals(media.fileName)) {
                medias.add(media.toInscribeMedia());
            }
        }
        response.xml(new InscribeMediaList(medias));
    }

    /** Removes the media, its links, the batch elements holding it and its files; answers "1". */
    void deleteMediaById(Request request, Response response) throws Exception {
        EditorStore.MediaInfo media = media(store, request);
        store.removeMedia(media.id);
        FileUtils.deleteQuietly(store.dir("media", String.valueOf(media.id)));
        response.text("1");
    }

    /** The media named by mediaId, which must be in the collection named by collectionId. */
    static EditorStore.MediaInfo media(EditorStore store, Request request) {
        EditorStore.MediaInfo media = store.getMedia(request.requiredLong("mediaId"));
        if (!media.collectionId.equals(request.required("collectionId"))) {
            throw new IllegalArgumentException("Media " + media.id + " is not in collection " + request.param("collectionId"));
        }
        return media;
    }
}
