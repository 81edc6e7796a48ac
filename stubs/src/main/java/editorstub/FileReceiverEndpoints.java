// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.io.File;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;

import com.lunaimaging.inscribe.domain.jaxb.StringMap;

/** The file receiver: the derivative files of media, and image analysis requests. */
public class FileReceiverEndpoints {

    private final EditorStore store;

    public FileReceiverEndpoints(EditorStore store) {
        this.store = store;
    }

    public static void register(EditorServer server) {
        FileReceiverEndpoints endpoints = new FileReceiverEndpoints(server.getStore());
        server.registerPrefix("uploaderfilereceiver/server/file/upload", endpoints::upload);
        server.register("uploaderfilereceiver/imageAnalysis", endpoints::imageAnalysis);
    }

    /**
     * Keeps each file part as received/<batch id>/<part name>/<file name> (the part name is the
     * resolution directory, e.g. Size0, SOURCE, VIDEO) until addMediaFilesData takes it; the pages
     * of a book (part BOOK, sent with bookName) go to received/<batch id>/BOOK/<book name>/. Answers "1".
     */
    void upload(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = store.getBatch(request.required("collectionId"), Long.parseLong(request.getPathRest()));
        String batchId = String.valueOf(info.batch.getBatchId());
        String bookName = request.param("bookName");
        for (FileItem part : request.getFiles()) {
            File dir = bookName != null && part.getFieldName().equals("BOOK") ? store.dir("received", batchId, "BOOK", FilenameUtils.getName(bookName))
                    : store.dir("received", batchId, FilenameUtils.getName(part.getFieldName()));
            request.saveFile(part, new File(dir, FilenameUtils.getName(part.getName())));
        }
        response.text("1");
    }

    /** Records the options asked for the media (their names are the keys); only for collections that allow it. */
    void imageAnalysis(Request request, Response response) throws Exception {
        EditorStore.MediaInfo media = MediaEndpoints.media(store, request);
        if (!store.getCollection(media.collectionId).imageAnalysis) {
            response.failure("Image analysis is not enabled for collection " + media.collectionId);
            return;
        }
        StringMap options = request.xmlPart("options", StringMap.class);
        if (options == null || options.getFieldMap().isEmpty()) {
            throw new IllegalArgumentException("Missing options");
        }
        media.imageAnalysis.addAll(options.getFieldMap().keySet());
        response.status(Response.CREATED);
    }
}
