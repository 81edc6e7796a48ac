// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

import com.lunaimaging.inscribe.service.UploaderSecurityService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The editor server's uploader web service (uploaderwebservice/... and uploaderfilereceiver/...)
 * on a small HTTP server bound to localhost. Calls are routed on the path after the context path,
 * either exactly or by a path prefix; each call but getPrivateKey must carry a valid ticket.
 * Handlers run one at a time under the store's lock.
 */
public class EditorServer {

    /** Answers one call. */
    public interface Handler {
        void handle(Request request, Response response) throws Exception;
    }

    /** How long after it was issued a ticket is accepted. */
    private static final long TICKET_MAX_AGE_MILLIS = 10 * 60 * 1000L;

    private final EditorStore store;
    private final String sharedSecretKey;
    private final String contextPath;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> prefixRoutes = new HashMap<>();
    private final Set<String> openPaths = new HashSet<>();
    private HttpServer server;
    private ExecutorService executor;

    public EditorServer(EditorStore store, String sharedSecretKey, String contextPath) {
        this.store = store;
        this.sharedSecretKey = sharedSecretKey;
        this.contextPath = "/" + trimSlashes(contextPath);
    }

    /** Listens on the port and under the context path of the app's editorUrl, with its sharedSecretKey. */
    public static void main(String[] args) throws Exception {
        Properties settings = loadSettings("uploader.properties");
        URI editorUrl = URI.create(setting(settings, "editorUrl"));
        EditorServer server = start(editorUrl.getPort(), editorUrl.getPath(), setting(settings, "sharedSecretKey"));
        System.out.println("Editor server stand-in listening at " + server.getBaseUrl());
    }

    /** Starts a server with the sharedSecretKey of the app's uploader.properties; port 0 picks a free port. */
    public static EditorServer start(int port, String contextPath) throws IOException {
        return start(port, contextPath, setting(loadSettings("uploader.properties"), "sharedSecretKey"));
    }

    /** Starts a server with the collections of editor-server.properties; port 0 picks a free port. */
    public static EditorServer start(int port, String contextPath, String sharedSecretKey) throws IOException {
        EditorServer server = new EditorServer(new EditorStore(loadSettings("editor-server.properties")),
                sharedSecretKey, contextPath);
        SecurityEndpoints.register(server);
        CollectionEndpoints.register(server);
        BatchEndpoints.register(server);
        RestrictionEndpoints.register(server);
        AuthorityEndpoints.register(server);
        MediaEndpoints.register(server);
        FileReceiverEndpoints.register(server);
        server.listen(port);
        return server;
    }

    /** Routes calls to exactly this path (after the context path, without a leading '/'). */
    public void register(String path, Handler handler) {
        routes.put(trimSlashes(path), handler);
    }

    /** Routes calls to paths that start with the prefix; Request.getPathRest() gives what follows it. */
    public void registerPrefix(String prefix, Handler handler) {
        prefixRoutes.put(trimSlashes(prefix) + "/", handler);
    }

    /** Routes calls to exactly this path without asking for a ticket. */
    public void registerOpen(String path, Handler handler) {
        register(path, handler);
        openPaths.add(trimSlashes(path));
    }

    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext(contextPath, this::handle);
        server.start();
    }

    /** Stops listening and deletes the files kept. */
    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
            FileUtils.deleteQuietly(store.getDataDir());
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The server's URL as the app's editorUrl names it, with a trailing '/'. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + ("/".equals(contextPath) ? "/" : contextPath + "/");
    }

    public EditorStore getStore() {
        return store;
    }

    public String getSharedSecretKey() {
        return sharedSecretKey;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response = new Response(exchange);
        Request request = null;
        try {
            String fullPath = exchange.getRequestURI().getPath();
            if (!fullPath.startsWith(contextPath) || (fullPath.length() > contextPath.length()
                    && !"/".equals(contextPath) && fullPath.charAt(contextPath.length()) != '/')) {
                response.text(Response.NOT_FOUND, "Not under " + contextPath + ": " + fullPath);
                return;
            }
            String path = trimSlashes(fullPath.substring(contextPath.length()).replaceAll("/{2,}", "/"));
            Handler handler = routes.get(path);
            String pathRest = "";
            if (handler == null) {
                String prefix = longestPrefix(path);
                if (prefix != null) {
                    handler = prefixRoutes.get(prefix);
                    pathRest = path.substring(prefix.length());
                }
            }
            if (handler == null) {
                response.text(Response.NOT_FOUND, "No such call: " + path);
                return;
            }
            request = new Request(exchange, path, store.dir("incoming"));
            request.setPathRest(pathRest);
            if (!openPaths.contains(path) && !checkTicket(request, response)) {
                return;
            }
            synchronized (store) {
                handler.handle(request, response);
            }
            if (!response.isSent()) {
                response.status(Response.OK);
            }
        } catch (IllegalArgumentException e) {
            if (!response.isSent()) {
                response.failure(e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!response.isSent()) {
                response.text(Response.SERVER_ERROR, String.valueOf(e));
            }
        } finally {
            if (request != null) {
                request.cleanup();
            }
            exchange.close();
        }
    }

    /** Takes the ticket from the "ticket" header (GET calls carry no body) or else the form field. */
    private boolean checkTicket(Request request, Response response) throws IOException {
        String ticket = request.header("ticket");
        if (ticket == null) {
            ticket = request.param("ticket");
        }
        if (ticket == null) {
            response.text(Response.UNAUTHORIZED, "No ticket");
            return false;
        }
        String username = UploaderSecurityService.getTicketUsername(ticket, sharedSecretKey, TICKET_MAX_AGE_MILLIS);
        if (username == null) {
            response.text(Response.FORBIDDEN, "Invalid ticket");
            return false;
        }
        request.setUsername(username);
        return true;
    }

    private String longestPrefix(String path) {
        String found = null;
        for (String prefix : prefixRoutes.keySet()) {
            if (path.startsWith(prefix) && (found == null || prefix.length() > found.length())) {
                found = prefix;
            }
        }
        return found;
    }

    private static String trimSlashes(String path) {
        String trimmed = path == null ? "" : path;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /** A settings file from the classpath. */
    static Properties loadSettings(String resource) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = EditorServer.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("No " + resource + " on the classpath");
            }
            settings.load(in);
        }
        return settings;
    }

    /** A setting; a system property of the same name overrides it, as in the app. */
    private static String setting(Properties settings, String name) {
        String value = System.getProperty(name, settings.getProperty(name));
        if (value == null) {
            throw new IllegalStateException("No setting " + name);
        }
        return value;
    }
}
