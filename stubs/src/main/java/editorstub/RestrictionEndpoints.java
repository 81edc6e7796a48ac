// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import com.lunaimaging.inscribe.domain.BatchRestrictionOptions;

/** The restriction of a batch's media to some users. */
public class RestrictionEndpoints {

    private final EditorStore store;

    public RestrictionEndpoints(EditorStore store) {
        this.store = store;
    }

    public static void register(EditorServer server) {
        RestrictionEndpoints endpoints = new RestrictionEndpoints(server.getStore());
        server.register("uploaderwebservice/getRestriction", endpoints::getRestriction);
        server.register("uploaderwebservice/updateRestriction", endpoints::updateRestriction);
    }

    /** The batch's restriction as last saved; a batch never restricted has one of type 0 and no users. */
    void getRestriction(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = store.getBatch(request.requiredLong("batchId"));
        BatchRestrictionOptions options = info.restriction;
        if (options == null) {
            options = new BatchRestrictionOptions();
            options.setBatchId(info.batch.getBatchId());
        }
        response.xml(options);
    }

    void updateRestriction(Request request, Response response) throws Exception {
        BatchRestrictionOptions options = request.xmlPart("options", BatchRestrictionOptions.class);
        if (options == null) {
            throw new IllegalArgumentException("Missing options");
        }
        store.getBatch(options.getBatchId()).restriction = options;
        response.text("1");
    }
}
