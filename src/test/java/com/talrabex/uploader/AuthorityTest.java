/*
 * Tests authority batches over MockMvc, checked against the editor store of the base class. Each
 * test signs in, and its requests build on each other through the session: choosing collection
 * 1001, then an authority, then creating a batch by redirect. The tests cover a CSV upload that
 * fills records, which are then renamed and deleted; refusals for a user without rights; and the
 * protection of a record that a media record points to.
 */
package com.talrabex.uploader;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import editorstub.EditorStore;

public class AuthorityTest extends UploaderWebTestBase {

	/** Opens collection 1001 and the authority, and answers the id of a new batch of it, opened. */
	private long openNewAuthorityBatch(MockHttpSession session, String authority) throws Exception {
		// The session must hold the collection and then the authority before batch creation, which
		// uses both.
		mvc.perform(get("/collection/1001").session(session));
		mvc.perform(get("/authority/" + authority).session(session));
		// Creation answers with a redirect whose last path segment is the new batch id; following
		// it checks that the batch belongs to the requested authority.
		String url = mvc.perform(get("/authority/batch/create").session(session)).andReturn().getResponse().getRedirectedUrl();
		mvc.perform(get(url).session(session)).andExpect(model().attribute("authorityName", authority));
		return Long.parseLong(url.substring(url.lastIndexOf('/') + 1));
	}

	@Test
	public void authorityBatchTakesCsvRecordsIsRenamedAndDeleted() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		mvc.perform(get("/collection/1001").session(session));
		// an authority without batches gets its first one
		String first = mvc.perform(get("/authority/Place").session(session)).andReturn().getResponse().getRedirectedUrl();
		// An authority with no batches sends the user to batch creation, carrying the authority's
		// name.
		assertEquals("/authority/batch/create?authorityName=Place", first);
		long batchId = openNewAuthorityBatch(session, "Person");
		Map<String, String> authorities = new LinkedHashMap<>();
		authorities.put("Person", "Person");
		authorities.put("Place", "Place");
		mvc.perform(get("/authority/list").session(session)).andExpect(model().attribute("authorityList", authorities));
		// The upload template is the CSV header row alone.
		mvc.perform(get("/authority/upload/template/" + batchId).session(session)).andExpect(content().string("Name,Dates,Biography"));

		// The quoted third field keeps its comma, as checked against the stored Biography below.
		String csv = "Name,Dates,Biography\nAda Lovelace,1815-1852,\"Mathematician, writer\"\nAlan Turing,1912-1954,Computer scientist\n";
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1001", "people.csv", csv.getBytes(StandardCharsets.UTF_8))
			.andExpect(status().isOk());
		// Records are stored after the upload response returns, so the test polls until both rows
		// are there.
		waitUntil(() -> editor.getStore().getRecordsOfBatch(batchId).size() >= 2);
		mvc.perform(post("/authority/settings").session(session).param("displayFields", "Name,Biography"));
		mvc.perform(post("/authority/batch/name/" + batchId).session(session).param("batchName", "People"));
		List<?> records = (List<?>) mvc.perform(get("/authority/batch/" + batchId).session(session))
			.andExpect(model().attribute("recordCount", 2)).andExpect(model().attribute("displayFields", Arrays.asList("Name", "Biography")))
			.andReturn().getModelAndView().getModel().get("recordList");
		assertEquals("Mathematician, writer", editor.getStore().getRecordsOfBatch(batchId).get(0).fields.get("Biography"));
		assertEquals("People", editor.getStore().getBatch(batchId).batch.getBatchName());

		// The record id comes from the record list of the batch view's model.
		String recordId = ((InscribeMediaRecord) records.get(0)).getRecordId();
		mvc.perform(delete("/authority/record/" + recordId + "/batch/" + batchId).session(session)).andExpect(status().isOk());
		assertEquals(1, editor.getStore().getRecordsOfBatch(batchId).size());
		// Deleting the batch answers, as a JSON string, the URL of the authority page to go to.
		mvc.perform(delete("/authority/batch/" + batchId).session(session)).andExpect(content().string("\"/uploader/authority/Person\""));
		assertTrue(editor.getStore().getBatches("1001").stream().noneMatch(b -> b.batch.getBatchId() == batchId));

		// A POST to /authority redirects back to the collection; after it, the authority list
		// redirects to /collections.htm.
		mvc.perform(post("/authority").session(session)).andExpect(redirectedUrl("/collection/1001"));
		mvc.perform(get("/authority/list").session(session)).andExpect(redirectedUrl("/collections.htm"));
	}

	@Test
	public void aUserWithoutAuthorityRightsCanNeitherUploadNorDeleteABatch() throws Exception {
		// An admin creates the batch in a separate session, so only the editor's rights are
		// tested.
		long batchId = openNewAuthorityBatch(signIn("admin", "admin"), "Person");
		MockHttpSession session = signIn("editor", "editor");
		mvc.perform(get("/collection/1001").session(session));
		mvc.perform(get("/authority/Person").session(session));
		mvc.perform(get("/authority/batch/" + batchId).session(session));
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1001", "people.csv", "Name\nAda Lovelace\n".getBytes(StandardCharsets.UTF_8))
			.andExpect(content().string(containsString("\"error\":\"people.csv : you have no permission to upload to this collection.\"")));
		// A refused delete answers the batch's own page instead of the authority page.
		mvc.perform(delete("/authority/batch/" + batchId).session(session)).andExpect(content().string("\"/uploader/authority/batch/" + batchId + "\""));
		editor.getStore().getBatch(batchId);
	}

	@Test
	public void recordLinkedFromAMediaRecordIsNotDeleted() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = openNewAuthorityBatch(session, "Person");
		EditorStore store = editor.getStore();
		EditorStore.RecordInfo person = store.addRecord("1001", batchId, "Person");
		// The media record sits in a new batch of collection 1001 with no authority; its Creator
		// field holds the person's id, which makes the link.
		EditorStore.RecordInfo media = store.addRecord("1001", store.createBatch("1001", 0, null).batch.getBatchId(), null);
		media.fields.put("Creator", String.valueOf(person.id));

		// Both deletes answer 405 with counts of the links that block them: one record pointing
		// in, and for the batch, one authority record in use.
		mvc.perform(delete("/authority/record/" + person.id + "/batch/" + batchId).session(session))
			.andExpect(status().is(405)).andExpect(content().string("{\"numRecordsWithIndies\":1}"));
		mvc.perform(delete("/authority/batch/" + batchId).session(session))
			.andExpect(status().is(405)).andExpect(content().string("{\"numIndiesInUse\":1,\"numRecordsWithIndies\":1}"));
		store.getRecord(person.id);
		store.getBatch(batchId);
	}
}
