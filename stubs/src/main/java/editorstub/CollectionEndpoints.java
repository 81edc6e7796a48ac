// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.jaxb.CollectionList;
import com.lunaimaging.inscribe.domain.jaxb.StringMap;

/** Collection-level calls: the collections of the settings file, their fields and the allowed file extensions. */
public class CollectionEndpoints {

    private final EditorStore store;

    public CollectionEndpoints(EditorStore store) {
        this.store = store;
    }

    public static void register(EditorServer server) {
        CollectionEndpoints endpoints = new CollectionEndpoints(server.getStore());
        server.register("uploaderwebservice/listCollections", endpoints::listCollections);
        server.register("uploaderwebservice/getCollectionById", endpoints::getCollectionById);
        server.register("uploaderwebservice/getCollectionName", endpoints::getCollectionName);
        server.register("uploaderwebservice/fieldList", endpoints::fieldList);
        server.register("uploaderwebservice/file/extensions/allowed", endpoints::allowedFileExtensions);
    }

    void listCollections(Request request, Response response) throws Exception {
        List<Collection> collections = new ArrayList<>();
        for (EditorStore.CollectionInfo info : store.getCollections()) {
            collections.add(info.toCollection());
        }
        response.xml(new CollectionList(collections));
    }

    void getCollectionById(Request request, Response response) throws Exception {
        response.xml(store.getCollection(request.required("collectionId")).toCollection());
    }

    void getCollectionName(Request request, Response response) throws Exception {
        response.text(store.getCollection(request.required("collectionId")).name);
    }

    /** The collection's fields as tag to label; the settings name each field once, so tag and label are the same. */
    void fieldList(Request request, Response response) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : store.getCollection(request.required("collectionId")).fields) {
            fields.put(field, field);
        }
        response.xml(new StringMap(fields));
    }

    /** The extensions, separated by ';', that the user may upload as media. */
    void allowedFileExtensions(Request request, Response response) throws Exception {
        response.text(store.getAllowedFileExtensions());
    }
}
