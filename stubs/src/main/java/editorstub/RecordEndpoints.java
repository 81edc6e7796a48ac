// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

import com.google.gson.Gson;
import com.lunaimaging.inscribe.domain.FileImportStatus;

/** Record data: the import of data files into a batch, its log, and reading and deleting records. */
public class RecordEndpoints {

    private final EditorStore store;

    public RecordEndpoints(EditorStore store) {
        this.store = store;
    }

    public static void register(EditorServer server) {
        RecordEndpoints endpoints = new RecordEndpoints(server.getStore());
        server.registerPrefix("uploaderfilereceiver/file/data/upload", endpoints::dataUpload);
        server.register("uploaderwebservice/getRecordById", endpoints::getRecordById);
        server.register("uploaderwebservice/deleteRecordById", endpoints::deleteRecordById);
        server.registerPrefix("uploaderfilereceiver/file/upload/data/logs/existing/collectionId", endpoints::logExists);
        server.registerPrefix("uploaderfilereceiver/file/upload/data/log/collectionId", endpoints::log);
    }

    /**
     * Imports the data files (parts file0, file1, ...) into the batch of the path: a csv file's
     * first row names the collection's fields, each further row is a record. Files of other types
     * are received and logged but not read. Answers the number of records made.
     */
    void dataUpload(Request request, Response response) throws Exception {
        String collectionId = request.required("collectionId");
        EditorStore.BatchInfo info = store.getBatch(collectionId, Long.parseLong(request.getPathRest()));
        List<String> fields = store.getCollection(collectionId).fields;
        boolean enabled = request.booleanParam("recordAutoEnabled");
        int count = 0;
        for (FileItem item : request.getFiles()) {
            String name = FilenameUtils.getName(item.getName());
            List<String> messages = new ArrayList<>();
            int total = 0;
            int imported = 0;
            List<List<String>> rows = "csv".equalsIgnoreCase(FilenameUtils.getExtension(name))
                    ? csv(item.getString(StandardCharsets.UTF_8.name())) : null;
            if (rows == null) {
                messages.add("Received " + item.getSize() + " bytes; this server reads csv files only");
            } else if (rows.isEmpty()) {
                messages.add("The file has no header row");
            } else {
                List<String> header = rows.get(0);
                String[] columnField = new String[header.size()];
                for (int c = 0; c < header.size(); c++) {
                    for (String field : fields) {
                        if (field.equalsIgnoreCase(header.get(c).trim())) {
                            columnField[c] = field;
                        }
                    }
                    if (columnField[c] == null) {
                        messages.add("Column '" + header.get(c) + "' is not a field of the collection; ignored");
                    }
                }
                for (int r = 1; r < rows.size(); r++) {
                    total++;
                    EditorStore.RecordInfo record = store.addRecord(collectionId, info.batch.getBatchId(), null);
                    record.enabled = enabled;
                    for (int c = 0; c < columnField.length && c < rows.get(r).size(); c++) {
                        if (columnField[c] != null) {
                            record.fields.put(columnField[c], rows.get(r).get(c));
                        }
                    }
                    imported++;
                }
                if (total == 0) {
                    messages.add("The file has no records");
                }
            }
            info.importStatus.add(new FileImportStatus(name, imported > 0 ? "COMPLETED" : "FAILED", total, imported, messages));
            if (info.importLog == null) {
                info.importLog = new StringBuilder();
            }
            info.importLog.append(new Date()).append(' ').append(name).append(": ").append(imported).append(" of ")
                    .append(total).append(" records imported").append(enabled ? ", enabled" : ", not enabled").append('\n');
            for (String message : messages) {
                info.importLog.append("  ").append(message).append('\n');
            }
            count += imported;
        }
        response.text(String.valueOf(count));
    }

    /** The record as JSON: its id, batch, whether it is enabled, its fields and the media linked to it. */
    void getRecordById(Request request, Response response) throws Exception {
        EditorStore.RecordInfo record = record(request);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("recordId", String.valueOf(record.id));
        json.put("batchId", String.valueOf(record.batchId));
        json.put("enabled", record.enabled);
        json.put("fields", record.fields);
        json.put("mediaIds", record.mediaIds);
        response.json(Response.OK, new Gson().toJson(json));
    }

    /** Removes the record; its media stay. */
    void deleteRecordById(Request request, Response response) throws Exception {
        store.removeRecord(record(request).id);
        response.text("1");
    }

    /** ACCEPTED when a data import ran in the batch of the path ({collectionId}/batchId/{batchId}). */
    void logExists(Request request, Response response) throws Exception {
        if (logBatch(request).importLog == null) {
            response.failure("No data import log");
            return;
        }
        response.status(Response.ACCEPTED);
    }

    /** The batch's import log as a file download. */
    void log(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = logBatch(request);
        if (info.importLog == null) {
            response.failure("No data import log");
            return;
        }
        response.header("Content-Disposition", "attachment; filename=data-import-batch-" + info.batch.getBatchId() + ".log");
        response.bytes(Response.OK, "application/octet-stream", info.importLog.toString().getBytes(StandardCharsets.UTF_8));
    }

    private EditorStore.BatchInfo logBatch(Request request) {
        String[] parts = request.getPathRest().split("/");
        if (parts.length != 3 || !"batchId".equals(parts[1]) || !StringUtils.isNumeric(parts[2])) {
            throw new IllegalArgumentException("Expected {collectionId}/batchId/{batchId}: " + request.getPathRest());
        }
        return store.getBatch(parts[0], Long.parseLong(parts[2]));
    }

    private EditorStore.RecordInfo record(Request request) {
        EditorStore.RecordInfo record = store.getRecord(request.requiredLong("recordId"));
        if (!record.collectionId.equals(request.required("collectionId"))) {
            throw new IllegalArgumentException("Record " + record.id + " is not in collection " + record.collectionId);
        }
        return record;
    }

    /** The rows of a csv text: fields separated by commas, double quotes around fields that hold commas, quotes or line breaks; blank lines skipped. */
    static List<List<String>> csv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        String s = text.startsWith("\uFEFF") ? text.substring(1) : text;
        for (int i = 0; i <= s.length(); i++) {
            char ch = i < s.length() ? s.charAt(i) : '\n';
            if (quoted && ch == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"') {
                field.append('"');
                i++;
            } else if (ch == '"' && (quoted || field.length() == 0)) {
                quoted = !quoted;
            } else if (!quoted && (ch == ',' || ch == '\n')) {
                row.add(field.toString());
                field.setLength(0);
                if (ch == '\n') {
                    if (row.size() > 1 || !row.get(0).trim().isEmpty()) {
                        rows.add(row);
                    }
                    row = new ArrayList<>();
                }
            } else if (quoted || ch != '\r') {
                field.append(ch);
            }
        }
        return rows;
    }
}
