// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import com.lunaimaging.inscribe.service.UploaderSecurityService;
import com.lunaimaging.insight.core.utils.PasswordEncryptUtils;

/** uploaderwebservice/getPrivateKey: the key from which the uploader makes its tickets. */
public class SecurityEndpoints {

    private final String sharedSecretKey;

    public SecurityEndpoints(String sharedSecretKey) {
        this.sharedSecretKey = sharedSecretKey;
    }

    public static void register(EditorServer server) {
        SecurityEndpoints endpoints = new SecurityEndpoints(server.getSharedSecretKey());
        server.registerOpen("uploaderwebservice/getPrivateKey", endpoints::getPrivateKey);
    }

    /** requestString is the username encrypted with the shared secret; answers a private key for that username. */
    void getPrivateKey(Request request, Response response) throws Exception {
        String requestString = request.required("requestString");
        String username;
        try {
            username = PasswordEncryptUtils.decrypt(requestString, sharedSecretKey, request.param("algorithm"));
        } catch (IllegalArgumentException e) {
            response.text(Response.FORBIDDEN, "The request was not made with the shared secret");
            return;
        }
        response.text(UploaderSecurityService.createPrivateKey(username, sharedSecretKey));
    }
}
