// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import com.sun.net.httpserver.HttpExchange;

/**
 * One call to the editor server: the path after the context path, the query parameters,
 * the headers and, for multipart bodies, the form fields and parts (file parts are kept on disk).
 */
public class Request {

    private final HttpExchange exchange;
    private final String path;
    private String pathRest = "";
    private String username;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, FileItem> parts = new LinkedHashMap<>();
    private final List<FileItem> files = new ArrayList<>();

    public Request(HttpExchange exchange, String path, File uploadDir) throws IOException {
        this.exchange = exchange;
        this.path = path;
        parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"GET".equals(exchange.getRequestMethod()) && isMultipart()) {
            parseMultipart(uploadDir);
        }
    }

    /** The path after the context path, without a leading '/', e.g. "uploaderwebservice/createMediaBatch". */
    public String getPath() {
        return path;
    }

    /** For a prefix route, what follows the prefix, e.g. "7" for prefix "uploaderfilereceiver/server/file/upload/". */
    public String getPathRest() {
        return pathRest;
    }

    void setPathRest(String pathRest) {
        this.pathRest = pathRest;
    }

    /** The user named by the request's valid ticket. */
    public String getUsername() {
        return username;
    }

    void setUsername(String username) {
        this.username = username;
    }

    public String getMethod() {
        return exchange.getRequestMethod();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A query parameter or a text form field; null when absent. */
    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String defaultValue) {
        String value = params.get(name);
        return value == null ? defaultValue : value;
    }

    /** A parameter that must be present. */
    public String required(String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return value;
    }

    public long requiredLong(String name) {
        String value = required(name);
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Parameter " + name + " is not a number: " + value);
        }
    }

    public int intParam(String name, int defaultValue) {
        String value = params.get(name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Parameter " + name + " is not a number: " + value);
        }
    }

    public boolean booleanParam(String name) {
        return Boolean.parseBoolean(params.get(name));
    }

    /** A form part read as the JAXB object it holds (the client's RestTemplate writes domain objects as XML); null when absent. */
    public <T> T xmlPart(String name, Class<T> type) throws IOException {
        FileItem part = parts.get(name);
        if (part == null) {
            return null;
        }
        try (InputStream in = part.getInputStream()) {
            return Response.jaxbContext(type).createUnmarshaller().unmarshal(new StreamSource(in), type).getValue();
        } catch (JAXBException e) {
            throw new IllegalArgumentException("Part " + name + " is not XML of " + type.getSimpleName(), e);
        }
    }

    /** The parts that carry a file, in the order sent; getFieldName() is the part name, getName() the file name. */
    public List<FileItem> getFiles() {
        return files;
    }

    /** Writes a file part to the given file, creating its directory. */
    public File saveFile(FileItem part, File target) throws IOException {
        target.getParentFile().mkdirs();
        try {
            part.write(target);
        } catch (Exception e) {
            throw new IOException("Cannot save part " + part.getFieldName() + " to " + target, e);
        }
        return target;
    }

    /** Deletes the parts' temporary files. */
    void cleanup() {
        for (FileItem part : parts.values()) {
            part.delete();
        }
        for (FileItem part : files) {
            part.delete();
        }
    }

    private boolean isMultipart() {
        String contentType = header("Content-Type");
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    private void parseQuery(String rawQuery) throws UnsupportedEncodingException {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.putIfAbsent(name, value);
        }
    }

    private void parseMultipart(File uploadDir) throws IOException {
        DiskFileItemFactory factory = new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, uploadDir);
        factory.setDefaultCharset("UTF-8");
        FileUpload upload = new FileUpload(factory);
        upload.setHeaderEncoding("UTF-8");
        List<FileItem> items;
        try {
            items = upload.parseRequest(new ExchangeContext());
        } catch (FileUploadException e) {
            throw new IllegalArgumentException("Unreadable multipart body: " + e.getMessage(), e);
        }
        for (FileItem item : items) {
            if (item.isFormField()) {
                params.putIfAbsent(item.getFieldName(), item.getString());
                parts.putIfAbsent(item.getFieldName(), item);
            } else {
                files.add(item);
            }
        }
    }

    /** Lets commons-fileupload read the exchange's body. */
    private class ExchangeContext implements UploadContext {

        @Override
        public String getCharacterEncoding() {
            return "UTF-8";
        }

        @Override
        public String getContentType() {
            return header("Content-Type");
        }

        @Override
        @Deprecated
        public int getContentLength() {
            return (int) contentLength();
        }

        @Override
        public long contentLength() {
            String length = header("Content-Length");
            return length == null ? -1 : Long.parseLong(length.trim());
        }

        @Override
        public InputStream getInputStream() {
            return exchange.getRequestBody();
        }
    }
}
