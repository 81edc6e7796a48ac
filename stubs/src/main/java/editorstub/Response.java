// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import com.sun.net.httpserver.HttpExchange;

/**
 * Writes the answer of one call: XML of a JAXB object, plain text, bytes or a bare status.
 */
public class Response {

    public static final int OK = 200;
    public static final int CREATED = 201;
    public static final int ACCEPTED = 202;
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    /** Spring's HttpStatus.METHOD_FAILURE, which the client checks together with the LunaStatus header. */
    public static final int METHOD_FAILURE = 420;
    public static final int SERVER_ERROR = 500;

    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private final HttpExchange exchange;
    private boolean sent = false;

    public Response(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public void header(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    public void xml(Object body) throws IOException {
        xml(OK, body);
    }

    public void xml(int status, Object body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Marshaller marshaller = jaxbContext(body.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.marshal(body, out);
        } catch (JAXBException e) {
            throw new IOException("Cannot write " + body.getClass().getName() + " as XML", e);
        }
        bytes(status, "application/xml;charset=UTF-8", out.toByteArray());
    }

    public void text(String body) throws IOException {
        text(OK, body);
    }

    public void text(int status, String body) throws IOException {
        bytes(status, "text/plain;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public void json(int status, String body) throws IOException {
        bytes(status, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A status with an empty body. */
    public void status(int status) throws IOException {
        send(status, -1, null);
    }

    /** METHOD_FAILURE with the reason in the LunaStatus header, as the client logs it. */
    public void failure(String lunaStatus) throws IOException {
        header("LunaStatus", lunaStatus);
        text(METHOD_FAILURE, lunaStatus);
    }

    public void bytes(int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        send(status, body.length == 0 ? -1 : body.length, body);
    }

    public boolean isSent() {
        return sent;
    }

    private void send(int status, long length, byte[] body) throws IOException {
        if (sent) {
            throw new IllegalStateException("The response was already sent");
        }
        sent = true;
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    static JAXBContext jaxbContext(Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }
}
