/*
 * Covers record data and media links for collection 1001. A CSV upload becomes records in the
 * editor stub's store, and those records are then read, deleted and reported in an import log.
 * Media are linked to records either by a link field or by a mappings CSV. The store is polled for
 * the imported records and read directly for links and record counts.
 */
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

/** Record data and linking media to records. */
public class RecordsTest extends UploaderWebTestBase {

	@Test
	public void csvRecordsAreImportedReadDeletedAndLogged() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = openNewBatch(session, "1001");
		// The auto-enable setting travels with the data file to the editor
		mvc.perform(post("/batch/settings").session(session).param("autoEnableRecord", "false"));
		// The first data row quotes "Harbour, dawn", so the comma inside it stays in the Title and
		// each row still gives one record of three fields.
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1001", "three.csv",
				"Title,Creator,Filename\n\"Harbour, dawn\",Ann,a.jpg\nMill,Bob,b.jpg\nBridge,Cy,c.jpg\n".getBytes(StandardCharsets.UTF_8));
		// The records are polled for up to 60 s rather than read once after the upload answers.
		assertTrue("No 3 records in batch " + batchId + " within 60 s",
				waitUntil(() -> editor.getStore().getRecordsOfBatch(batchId).size() >= 3));
		List<EditorStore.RecordInfo> records = editor.getStore().getRecordsOfBatch(batchId);
		assertEquals("Harbour, dawn", records.get(0).fields.get("Title"));
		// Because autoEnableRecord was posted as false before the upload, the imported records are
		// disabled.
		assertFalse(records.get(0).enabled);
		long recordId = records.get(1).id;

		String json = mvc.perform(get("/get/record/" + recordId).session(session)).andReturn().getResponse().getContentAsString();
		assertTrue(json, json.contains("\"Title\":\"Mill\""));
		// Deleting the second record, Mill, leaves two records in the batch.
		mvc.perform(delete("/record/" + recordId + "/batch/" + batchId).session(session));
		assertEquals(2, editor.getStore().getRecordsOfBatch(batchId).size());

		String template = mvc.perform(get("/upload/template/" + batchId).session(session)).andReturn().getResponse().getContentAsString();
		// The template is the collection's field names joined by commas.
		assertEquals(String.join(",", editor.getStore().getCollection("1001").fields), template);
		String logPath = "/collectionId/1001/batchId/" + batchId;
		// The existence check answers 202 Accepted once the batch has an import log.
		mvc.perform(get("/file/upload/data/log/existing" + logPath).session(session)).andExpect(status().isAccepted());
		String log = mvc.perform(get("/file/upload/data/log" + logPath).session(session)).andReturn().getResponse().getContentAsString();
		// The log reports, for each file, how many of its records were imported, here 3 of 3.
		assertTrue(log, log.contains("three.csv: 3 of 3 records imported"));
	}

	@Test
	public void mediaAreLinkedByTheLinkFieldAndByAMappingsFile() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = openNewBatch(session, "1001");
		EditorStore store = editor.getStore();
		EditorStore.RecordInfo first;
		EditorStore.RecordInfo second;
		EditorStore.MediaInfo photo1;
		EditorStore.MediaInfo photo2;
		synchronized (store) {
			// Only first gets a Filename value, photo1 with no extension, while the media are
			// named photo1.jpg and photo2.jpg.
			first = store.addRecord("1001", batchId, null);
			first.fields.put("Filename", "photo1");
			second = store.addRecord("1001", batchId, null);
			photo1 = store.addMedia("1001", batchId, "photo1.jpg");
			photo2 = store.addMedia("1001", batchId, "photo2.jpg");
		}
		mvc.perform(post("/batch/settings").session(session).param("autoLinkField", "Filename").param("autoLinkOption", "3"));
		// With option 3 on the Filename field, applying links matches the value photo1 to
		// photo1.jpg by its base name, so first ends up linked to that media only.
		mvc.perform(get("/apply/links/batch/" + batchId).session(session).param("collectionId", "1001"));
		assertEquals(Collections.singleton(photo1.id), first.mediaIds);

		// Each mappings row is a record id followed by a media file name, so this one row links
		// photo2.jpg to second.
		postMultipart(session, "/file/upload/mappings/" + batchId, "collectionId", "1001",
				"map.csv", (second.id + ",photo2.jpg\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(Collections.singleton(photo2.id), second.mediaIds);
	}
}
