// Stand-in for the editor server's uploader web service, for local runs and tests.
package editorstub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.jaxb.MediaBatchList;
import com.lunaimaging.inscribe.domain.jaxb.StringMap;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;
import com.lunaimaging.orion.editor.domain.jaxb.InscribeMediaRecordList;

/**
 * Authorities of a collection (from the settings file), their batches, their records imported
 * from csv files, and which of them records of the collection link to (a field value equal to
 * the authority record's id).
 */
public class AuthorityEndpoints {

    private final EditorStore store;

    public AuthorityEndpoints(EditorStore store) {
        this.store = store;
    }

    public static void register(EditorServer server) {
        AuthorityEndpoints endpoints = new AuthorityEndpoints(server.getStore());
        server.register("uploaderwebservice/authorityList", endpoints::authorityList);
        server.register("uploaderwebservice/authorityFieldList", endpoints::authorityFieldList);
        server.register("uploaderwebservice/authorityBatches", endpoints::authorityBatches);
        server.register("uploaderwebservice/authoritiesByName", endpoints::authoritiesByName);
        server.register("uploaderwebservice/linked/entities", endpoints::linkedEntities);
        server.register("uploaderwebservice/authority/record", endpoints::deleteAuthorityRecord);
        server.registerPrefix("uploaderfilereceiver/file/authority/upload", endpoints::upload);
    }

    /** The collection's authorities as name to label (the settings name each once). */
    void authorityList(Request request, Response response) throws Exception {
        Map<String, String> names = new LinkedHashMap<>();
        for (String name : store.getCollection(request.required("collectionId")).authorities.keySet()) {
            names.put(name, name);
        }
        response.xml(new StringMap(names));
    }

    /** The authority's fields as tag to label, both the field's name. */
    void authorityFieldList(Request request, Response response) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : fields(request.required("collectionId"), request.required("authorityName"))) {
            fields.put(field, field);
        }
        response.xml(new StringMap(fields));
    }

    /** POST creates a batch of the authority and answers its id; GET lists the authority's batches. */
    void authorityBatches(Request request, Response response) throws Exception {
        String collectionId = request.required("collectionId");
        String authorityName = request.required("authorityName");
        fields(collectionId, authorityName);
        if ("POST".equals(request.getMethod())) {
            response.text(String.valueOf(store.createBatch(collectionId, 0, authorityName).batch.getBatchId()));
            return;
        }
        List<MediaBatch> batches = new ArrayList<>();
        for (EditorStore.BatchInfo info : store.getBatches(collectionId)) {
            if (authorityName.equals(info.authorityName)) {
                batches.add(info.batch);
            }
        }
        response.xml(new MediaBatchList(batches));
    }

    /** The authority records of the batch (of the authority entityTypeName when given), with the fields of fieldList. */
    void authoritiesByName(Request request, Response response) throws Exception {
        EditorStore.BatchInfo info = store.getBatch(request.required("collectionId"), request.requiredLong("batchId"));
        String authorityName = request.param("entityTypeName");
        List<InscribeMediaRecord> rows = new ArrayList<>();
        for (EditorStore.RecordInfo record : store.getRecordsOfBatch(info.batch.getBatchId())) {
            if (record.authorityName != null && (authorityName == null || authorityName.equals(record.authorityName))) {
                rows.add(store.row(record.id, null, record, request.param("fieldList")));
            }
        }
        response.xml(new InscribeMediaRecordList(rows));
    }

    /** Of the ids of idList, those that records of the collection link to, each with the number of such records. */
    void linkedEntities(Request request, Response response) throws Exception {
        String collectionId = request.required("collectionId");
        StringMap idList = request.xmlPart("idList", StringMap.class);
        if (idList == null) {
            throw new IllegalArgumentException("Missing idList");
        }
        Map<String, String> linked = new LinkedHashMap<>();
        for (String id : idList.getFieldMap().keySet()) {
            int count = 0;
            for (EditorStore.BatchInfo batch : store.getBatches(collectionId)) {
                for (EditorStore.RecordInfo record : store.getRecordsOfBatch(batch.batch.getBatchId())) {
                    if (record.authorityName == null && record.fields.containsValue(id)) {
                        count++;
                    }
                }
            }
            if (count > 0) {
                linked.put(id, String.valueOf(count));
            }
        }
        response.xml(new StringMap(linked));
    }

    void deleteAuthorityRecord(Request request, Response response) throws Exception {
        EditorStore.RecordInfo record = store.getRecord(request.requiredLong("recordId"));
        if (record.authorityName == null || !record.collectionId.equals(request.required("collectionId"))) {
            response.failure("Record " + record.id + " is not an authority record of collection " + request.param("collectionId"));
            return;
        }
        store.removeRecord(record.id);
        response.text("1");
    }

    /**
     * Imports the csv files sent into the authority batch: the first line names the columns,
     * which must be fields of the authority; each further line is a record. Answers the number of records.
     */
    void upload(Request request, Response response) throws Exception {
        String collectionId = request.required("collectionId");
        EditorStore.BatchInfo info = store.getBatch(collectionId, Long.parseLong(request.getPathRest()));
        String authorityName = request.required("authorityName");
        if (!authorityName.equals(info.authorityName)) {
            throw new IllegalArgumentException("Batch " + info.batch.getBatchId() + " is not a batch of authority " + authorityName);
        }
        List<String> fields = fields(collectionId, authorityName);
        int count = 0;
        for (FileItem file : request.getFiles()) {
            if (!file.getName().toLowerCase().endsWith(".csv")) {
                throw new IllegalArgumentException("Not a csv file: " + file.getName());
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
                List<String> columns = csvLine(in.readLine());
                for (String column : columns) {
                    if (!fields.contains(column)) {
                        throw new IllegalArgumentException("Column " + column + " is not a field of authority " + authorityName);
                    }
                }
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    List<String> values = csvLine(line);
                    EditorStore.RecordInfo record = store.addRecord(collectionId, info.batch.getBatchId(), authorityName);
                    for (int i = 0; i < columns.size(); i++) {
                        record.fields.put(columns.get(i), i < values.size() ? values.get(i) : "");
                    }
                    count++;
                }
            }
        }
        response.text(String.valueOf(count));
    }

    /** The fields of the collection's authority; an unknown authority is refused. */
    private List<String> fields(String collectionId, String authorityName) {
        List<String> fields = store.getCollection(collectionId).authorities.get(authorityName);
        if (fields == null) {
            throw new IllegalArgumentException("No authority " + authorityName + " in collection " + collectionId);
        }
        return fields;
    }

    /** The values of one csv line; a value in double quotes may hold commas and doubled quotes. */
    static List<String> csvLine(String line) {
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; line != null && i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                value.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                values.add(value.toString().trim());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        values.add(value.toString().trim());
        return values;
    }
}
