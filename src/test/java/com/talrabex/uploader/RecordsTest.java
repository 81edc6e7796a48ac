package com.talrabex.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import editorstub.EditorStore;

/** Record data (Job 6) and linking media to records (Job 7). */
public class RecordsTest extends UploaderWebTestBase {

	private static final String BOUNDARY = "records-test-boundary";

	private MockHttpSession session;

	@Test
	public void csvRecordsAreImportedReadDeletedAndLogged() throws Exception {
		long batchId = openNewBatch();
		// The auto-enable setting travels with the data file to the editor
		mvc.perform(post("/batch/settings").session(session).param("autoEnableRecord", "false"));
		upload("/upload", "three.csv", "Title,Creator,Filename\n\"Harbour, dawn\",Ann,a.jpg\nMill,Bob,b.jpg\nBridge,Cy,c.jpg\n",
				"batchId", String.valueOf(batchId), "collectionId", "1001");
		List<EditorStore.RecordInfo> records = waitForRecords(batchId, 3);
		assertEquals("Harbour, dawn", records.get(0).fields.get("Title"));
		assertFalse(records.get(0).enabled);
		long recordId = records.get(1).id;

		String json = mvc.perform(get("/get/record/" + recordId).session(session)).andReturn().getResponse().getContentAsString();
		assertTrue(json, json.contains("\"Title\":\"Mill\""));
		mvc.perform(delete("/record/" + recordId + "/batch/" + batchId).session(session));
		assertEquals(2, editor.getStore().getRecordsOfBatch(batchId).size());

		String template = mvc.perform(get("/upload/template/" + batchId).session(session)).andReturn().getResponse().getContentAsString();
		assertEquals(String.join(",", editor.getStore().getCollection("1001").fields), template);
		String logPath = "/collectionId/1001/batchId/" + batchId;
		mvc.perform(get("/file/upload/data/log/existing" + logPath).session(session)).andExpect(status().isAccepted());
		String log = mvc.perform(get("/file/upload/data/log" + logPath).session(session)).andReturn().getResponse().getContentAsString();
		assertTrue(log, log.contains("three.csv: 3 of 3 records imported"));
	}

	@Test
	public void mediaAreLinkedByTheLinkFieldAndByAMappingsFile() throws Exception {
		long batchId = openNewBatch();
		EditorStore store = editor.getStore();
		EditorStore.RecordInfo first;
		EditorStore.RecordInfo second;
		EditorStore.MediaInfo photo1;
		EditorStore.MediaInfo photo2;
		synchronized (store) {
			first = store.addRecord("1001", batchId, null);
			first.fields.put("Filename", "photo1");
			second = store.addRecord("1001", batchId, null);
			photo1 = store.addMedia("1001", batchId, "photo1.jpg");
			photo2 = store.addMedia("1001", batchId, "photo2.jpg");
		}
		mvc.perform(post("/batch/settings").session(session).param("autoLinkField", "Filename").param("autoLinkOption", "3"));
		mvc.perform(get("/apply/links/batch/" + batchId).session(session).param("collectionId", "1001"));
		assertEquals(Collections.singleton(photo1.id), first.mediaIds);

		upload("/file/upload/mappings/" + batchId, "map.csv", second.id + ",photo2.jpg\n", "collectionId", "1001");
		assertEquals(Collections.singleton(photo2.id), second.mediaIds);
	}

	/** Signs in, opens collection 1001 and a new batch of it; returns the batch id. */
	private long openNewBatch() throws Exception {
		session = signIn("admin", "admin");
		mvc.perform(get("/collection/1001").session(session));
		String url = mvc.perform(get("/batch/create").session(session)).andReturn().getResponse().getRedirectedUrl();
		long batchId = Long.parseLong(url.substring(url.lastIndexOf('/') + 1));
		mvc.perform(get("/batch/" + batchId).session(session));
		return batchId;
	}

	/** Posts a multipart body that the app's own multipart resolver parses, as it does on a server. */
	private void upload(String url, String fileName, String content, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
		}
		body.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/csv\r\n\r\n" + content + "\r\n--" + BOUNDARY + "--\r\n");
		mvc.perform(post(url).session(session).contentType("multipart/form-data; boundary=" + BOUNDARY)
				.content(body.toString().getBytes(StandardCharsets.UTF_8)));
	}

	private List<EditorStore.RecordInfo> waitForRecords(long batchId, int count) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			synchronized (editor.getStore()) {
				List<EditorStore.RecordInfo> records = editor.getStore().getRecordsOfBatch(batchId);
				if (records.size() >= count) {
					return records;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No " + count + " records in batch " + batchId + " within 60 s");
	}
}
