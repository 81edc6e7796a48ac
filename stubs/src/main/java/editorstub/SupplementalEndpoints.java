// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.orion.editor.domain.jaxb.BatchSupplMediaList;
import com.lunaimaging.orion.editor.domain.jaxb.SupplMediaList;

import net.sf.json.JSONObject;

/**
 * Supplemental files of a media: received, kept under the media, listed as batch elements (the
 * element id is the supplemental's id), described, linked for download, served and deleted.
 */
public class SupplementalEndpoints {

    private final EditorServer server;
    private final EditorStore store;

    public SupplementalEndpoints(EditorServer server) {
        this.server = server;
        this.store = server.getStore();
    }

    public static void register(EditorServer server) {
        SupplementalEndpoints endpoints = new SupplementalEndpoints(server);
        server.registerPrefix("uploaderfilereceiver/server/suppl/upload", endpoints::upload);
        server.register("uploaderwebservice/supplByParentId", endpoints::supplByParentId);
        server.register("uploaderwebservice/getSupplMetadata", endpoints::getSupplMetadata);
        server.register("uploaderwebservice/supplDownloadLink", endpoints::supplDownloadLink);
        server.register("uploaderwebservice/deleteSupplById", endpoints::deleteSupplById);
        server.registerOpen("suppl/download", endpoints::download);
    }

    /** Keeps each file part (named by the sender's file path) as a supplemental of the media in the path; answers "1". */
    void upload(Request request, Response response) throws Exception {
        EditorStore.MediaInfo media = media(request.param("collectionId"), request.getPathRest());
        for (FileItem item : request.getFiles()) {
            String name = FilenameUtils.getName(item.getName());
            EditorStore.SupplInfo suppl = store.addSupplemental(media, name, null);
            suppl.file = request.saveFile(item, new File(store.dir("suppl", String.valueOf(suppl.id)), name));
            JSONObject metadata = new JSONObject();
            metadata.put("supplId", suppl.id);
            metadata.put("mediaId", media.id);
            metadata.put("fileName", name);
            metadata.put("size", suppl.file.length());
            metadata.put("uploadedBy", request.getUsername());
            suppl.metadata = metadata.toString();
        }
        response.text("1");
    }

    /** The supplementals of the media made from the batch element mediaBatchElementId, as one list of elements. */
    void supplByParentId(Request request, Response response) throws Exception {
        EditorStore.BatchInfo batch = store.getBatch(request.required("collectionId"), request.requiredLong("mediaBatchId"));
        long parentId = request.requiredLong("mediaBatchElementId");
        String parentName = null;
        for (MediaBatchElement element : batch.batch.getBatchElements()) {
            if (element.getBatchElementId() == parentId) {
                parentName = element.getSrcFileName();
            }
        }
        List<MediaBatchElement> elements = new ArrayList<>();
        for (EditorStore.MediaInfo media : store.getMediaOfBatch(batch.batch.getBatchId())) {
            if (media.fileName != null && media.fileName.equals(parentName)) {
                for (EditorStore.SupplInfo suppl : media.supplementals) {
                    MediaBatchElement element = new MediaBatchElement(suppl.file.getPath(), suppl.fileName);
                    element.setBatchElementId(suppl.id);
                    element.setParentElementId((int) parentId);
                    element.setElementStatus(1);
                    elements.add(element);
                }
            }
        }
        response.xml(new BatchSupplMediaList(Collections.singletonList(new SupplMediaList(elements))));
    }

    /** The metadata JSON of the media's supplemental of the file name supplFileName. */
    void getSupplMetadata(Request request, Response response) throws Exception {
        EditorStore.MediaInfo media = media(request.required("collectionId"), request.required("mediaId"));
        String fileName = request.required("supplFileName");
        for (EditorStore.SupplInfo suppl : media.supplementals) {
            if (suppl.fileName.equals(fileName)) {
                response.json(Response.OK, suppl.metadata);
                return;
            }
        }
        response.failure("No supplemental " + fileName + " of media " + media.id);
    }

    /** The open address at which this server serves the supplemental. */
    void supplDownloadLink(Request request, Response response) throws Exception {
        EditorStore.MediaInfo media = media(request.required("collectionId"), request.required("mediaId"));
        EditorStore.SupplInfo suppl = suppl(media, request.requiredLong("supplId"));
        response.text(server.getBaseUrl() + "suppl/download?mediaId=" + media.id + "&supplId=" + suppl.id);
    }

    void deleteSupplById(Request request, Response response) throws Exception {
        EditorStore.MediaInfo media = media(request.required("collectionId"), request.required("mediaId"));
        EditorStore.SupplInfo suppl = suppl(media, request.requiredLong("supplId"));
        media.supplementals.remove(suppl);
        FileUtils.deleteQuietly(suppl.file);
        response.text("1");
    }

    /** Serves the supplemental's file, without a ticket, as a browser follows a download link. */
    void download(Request request, Response response) throws Exception {
        EditorStore.SupplInfo suppl = suppl(store.getMedia(request.requiredLong("mediaId")), request.requiredLong("supplId"));
        response.header("Content-Disposition", "attachment; filename=\"" + suppl.fileName + "\"");
        response.bytes(Response.OK, "application/octet-stream", FileUtils.readFileToByteArray(suppl.file));
    }

    /** The media, which must belong to the collection. */
    private EditorStore.MediaInfo media(String collectionId, String mediaId) {
        EditorStore.MediaInfo media = store.getMedia(Long.parseLong(mediaId.trim()));
        if (!media.collectionId.equals(collectionId)) {
            throw new IllegalArgumentException("Media " + mediaId + " is not in collection " + collectionId);
        }
        return media;
    }

    private EditorStore.SupplInfo suppl(EditorStore.MediaInfo media, long supplId) {
        for (EditorStore.SupplInfo suppl : media.supplementals) {
            if (suppl.id == supplId) {
                return suppl;
            }
        }
        throw new IllegalArgumentException("No supplemental " + supplId + " of media " + media.id);
    }
}
