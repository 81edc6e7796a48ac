/*
 * Drives the batch pages through MockMvc with signed-in sessions. Batches are created in a
 * collection, listed, filled with records, renamed and deleted, and upload settings are posted and
 * then read back from each batch page's model. Tests put records and elements straight into the
 * editor stub's store to set up state, holding the store's lock while they do. Results are checked
 * both in HTTP answers and in that store, with batchPage and ids turning a batch page into its
 * model and its batch list into ids in listed order.
 */
package com.talrabex.uploader;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;

import editorstub.EditorStore;

/** Jobs 3 and 4: media batches of a collection and the upload settings shown on the batch page. */
public class BatchControllerTest extends UploaderWebTestBase {

	@Test
	public void opensACollectionAndCreatesListsRenamesAndDeletesItsBatches() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long first = createBatch(session, "1001");
		long second = createBatch(session, "1001");
		// With two batches in 1001, opening the collection goes to the one created last, not the
		// first.
		mvc.perform(get("/collection/1001").session(session)).andExpect(redirectedUrl("/batch/" + second));

		Map<String, Object> model = batchPage(session, first);
		assertEquals(first, ((MediaBatch) model.get("thisBatch")).getBatchId());
		List<Long> listed = ids((List<?>) model.get("batchList"));
		// The newer batch must be listed before the older one; since indexOf gives -1 for an
		// absent id, these checks also prove both batches are listed.
		assertTrue(listed.indexOf(second) >= 0 && listed.indexOf(second) < listed.indexOf(first));
		assertNotNull("CollectionsAspect ran", session.getAttribute("UPLOADER_CURRENT_COLLECTIONS"));

		EditorStore store = editor.getStore();
		// Store writes are made under the store's monitor, the same lock the other direct store
		// accesses in these tests take.
		synchronized (store) {
			// The record goes into the first batch only, so its items answer carries the Title
			// while the second batch's answer stays an empty mediaInfos array.
			store.addRecord("1001", first, null).fields.put("Title", "Rose");
		}
		mvc.perform(get("/batch/items/" + first).param("offset", "0").param("size", "10").session(session))
			.andExpect(content().string(containsString("\"Title\":\"Rose\"")));
		mvc.perform(get("/batch/items/" + second).param("offset", "0").param("size", "10").session(session))
			.andExpect(content().string("{\"mediaInfos\":[]}"));

		mvc.perform(post("/batch/edit/name/" + first).param("batchName", "Roses").session(session))
			.andExpect(redirectedUrl("/batch/" + first));
		// An empty name still redirects to the batch, but the next assertion shows it leaves the
		// name Roses unchanged.
		mvc.perform(post("/batch/edit/name/" + first).param("batchName", "").session(session))
			.andExpect(redirectedUrl("/batch/" + first));
		assertEquals("Roses", ((MediaBatch) batchPage(session, first).get("thisBatch")).getBatchName());

		// With a deleteTarget the delete answers, as a JSON string, the collection page's path
		// under the /uploader context, and the batch drops out of the list.
		mvc.perform(delete("/batch/" + second).param("deleteTarget", "xMediaRec").session(session))
			.andExpect(content().string("\"/uploader/collection/1001\""));
		assertFalse(ids((List<?>) batchPage(session, first).get("batchList")).contains(second));
	}

	@Test
	public void aBatchIsNotDeletedWithoutATargetNorAnElementWithoutTheRightToDeleteMedia() throws Exception {
		MockHttpSession admin = signIn("admin", "admin");
		long batchId = createBatch(admin, "1001");
		MockHttpSession session = signIn("editor", "editor");
		// The editor session opens collection 1001 before trying the delete, as the sessions here
		// do before working on its batches.
		mvc.perform(get("/collection/1001").session(session));
		EditorStore store = editor.getStore();
		MediaBatchElement element;
		synchronized (store) {
			// One element is put into the admin's batch directly, so the delete below has
			// something to refuse.
			element = store.saveElement(store.getBatch(batchId), new MediaBatchElement("/tmp/rose.jpg", "rose.jpg"));
		}
		mvc.perform(delete("/batch/" + batchId + "/element/" + element.getBatchElementId()).session(session));
		// The editor account lacks the right to delete media, so the element is still there.
		assertEquals(1, store.getBatch(batchId).batch.getBatchElements().size());
		// Without a deleteTarget the admin's delete answers the batch's own page path instead of
		// the collection's.
		mvc.perform(delete("/batch/" + batchId).session(admin))
			.andExpect(content().string("\"/uploader/batch/" + batchId + "\""));
		store.getBatch(batchId);
	}

	@Test
	public void uploadSettingsReadBackOnTheBatchesOfTheirCollectionOnly() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long first = createBatch(session, "1001");
		// Settings are posted once, while a 1001 batch is open; the loop checks that they read
		// back on that batch and on one created afterwards.
		mvc.perform(post("/batch/settings").session(session).param("uploadSource", "true")
			.param("autoEnableRecord", "false").param("autoEnableMedia", "false").param("autoLinkField", "Title")
			.param("autoLinkOption", "2").param("displayFields", "Date,Title").param("referenceImageOption", "3")
			.param("labelDetectionEnabled", "true").param("textDetectionEnabled", "true").param("landmarkDetectionEnabled", "true"));
		for (long batchId : new long[] { first, createBatch(session, "1001") }) {
			Map<String, Object> model = batchPage(session, batchId);
			// Values come back typed: autoLinkOption posted as "2" reads as the Integer 2, and
			// displayFields "Date,Title" reads as the list [Date, Title].
			assertEquals(Arrays.asList(true, false, false, "Title", 2, Arrays.asList("Date", "Title"), 3, true, true, true),
				Arrays.asList(model.get("isUploadSource"), model.get("autoEnableRecord"), model.get("autoEnableMedia"),
					model.get("autoLinkField"), model.get("autoLinkOption"), model.get("displayFields"), model.get("referenceImageOption"),
					model.get("labelDetectionEnabled"), model.get("textDetectionEnabled"), model.get("landmarkDetectionEnabled")));
		}
		// A batch of collection 1002 shows none of those settings: upload source and label
		// detection stay false, and both auto-enable flags stay true.
		Map<String, Object> other = batchPage(session, createBatch(session, "1002"));
		assertEquals(Arrays.asList(false, true, true, false), Arrays.asList(other.get("isUploadSource"),
			other.get("autoEnableRecord"), other.get("autoEnableMedia"), other.get("labelDetectionEnabled")));
	}

	/**
	 * Fails unless the batch page renders the batches view, then hands back its model for the
	 * checks.
	 */
	private Map<String, Object> batchPage(MockHttpSession session, long batchId) throws Exception {
		return mvc.perform(get("/batch/" + batchId).session(session)).andExpect(view().name("batches"))
			.andReturn().getModelAndView().getModel();
	}

	private static List<Long> ids(List<?> batches) {
		// Keeps list order, so index comparisons on the result follow the order the page listed
		// its batches in.
		return batches.stream().map(b -> ((MediaBatch) b).getBatchId()).collect(java.util.stream.Collectors.toList());
	}
}
