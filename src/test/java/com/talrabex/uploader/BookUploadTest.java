/*
 * Exercises book batches end to end in collection 1001. A batch is created and opened, pages and a
 * book.properties file are posted one request each, the chosen elements are validated, and
 * processing turns them into one book media in the editor stub's store. Helpers build the batch
 * through its create redirect, copy its element list under the store's lock, write the test files
 * and assemble the validation request from the batch's own element ids. Tests then rename, delete
 * media, elements and batches, and check the refusals for a batch that is not open and for an
 * account without the right to delete.
 */
package com.talrabex.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.lunaimaging.inscribe.domain.MediaBatchElement;

import editorstub.EditorStore;

/** Book batches, book page upload, validation and processing into one book media. */
public class BookUploadTest extends UploaderWebTestBase {

	@Test
	public void bookOfThreePagesIsValidatedProcessedIntoOneMediaRenamedAndDeleted() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = createBookBatch(session);
		// After the create, the book batch entry page goes straight to the batch just made.
		mvc.perform(get("/book/batch").session(session)).andExpect(redirectedUrl("/book/batch/" + batchId));
		mvc.perform(get("/upload/book").param("batchId", "" + batchId).param("collectionId", "1001").session(session)).andExpect(view().name("upload"));
		upload(session, batchId, "001.jpg", "002.jpg", "003.jpg", "book.properties");
		// A valid selection answers an empty JSON object, with no valid or error keys.
		mvc.perform(validate(session, batchId, "001.jpg", "002.jpg", "003.jpg", "book.properties")).andExpect(content().string("{}"));

		mvc.perform(post("/process/book").param("batchId", "" + batchId).param("collectionId", "1001").session(session));
		EditorStore store = editor.getStore();
		// Waits for an element to reach status 4, the status awaitMedia in the media tests waits
		// for on every element.
		waitUntil(() -> elements(batchId).stream().anyMatch(e -> e.getElementStatus() == 4));
		List<MediaBatchElement> elements = elements(batchId);
		// The three pages and the properties file end as one element, named after the
		// BookIdentifier in book.properties rather than after any uploaded file.
		assertEquals(1, elements.size());
		assertEquals("My Book", elements.get(0).getSrcFileName());
		List<EditorStore.MediaInfo> media;
		synchronized (store) {
			media = store.getMediaOfBatch(batchId);
		}
		assertEquals(1, media.size());
		// The media's BOOK file is a directory that holds the three pages.
		assertTrue(media.get(0).files.get("BOOK").isDirectory());
		assertEquals(3, media.get(0).files.get("BOOK").list().length);
		assertTrue(media.get(0).metadata.contains("TotalPages"));

		mvc.perform(post("/book/batch/edit/name/" + batchId).param("batchName", "Psalter").session(session))
			.andExpect(redirectedUrl("/book/batch/" + batchId));
		assertEquals("Psalter", store.getBatch(batchId).batch.getBatchName());
		// Deleting the book media leaves the batch with no media; the batch itself goes only with
		// the next call.
		mvc.perform(delete("/book/" + media.get(0).id + "/batch/" + batchId).session(session));
		assertTrue(store.getMediaOfBatch(batchId).isEmpty());
		// With a deleteTarget the batch delete answers the book batch list path as a JSON string.
		mvc.perform(delete("/book/batch/" + batchId).param("deleteTarget", "xMediaRec").session(session))
			.andExpect(content().string("\"/uploader/book/batch\""));
		assertTrue(store.getBatches("1001").stream().noneMatch(b -> b.batch.getBatchId() == batchId));
	}

	@Test
	public void pagesWithoutBookPropertiesAreInvalidAndAnElementIsDeleted() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = createBookBatch(session);
		upload(session, batchId, "001.jpg", "002.jpg");
		// Two pages and no book.properties fail validation with that message, and the pages stay
		// in the batch.
		mvc.perform(validate(session, batchId, "001.jpg", "002.jpg"))
			.andExpect(content().string("{\"valid\":false,\"error\":\"The book has no book.properties file.\"}"));
		long first = elements(batchId).get(0).getBatchElementId();
		// Deleting an element answers the batch's page path, and the other page remains.
		mvc.perform(delete("/book/batch/" + batchId + "/element/" + first).session(session))
			.andExpect(content().string("\"/uploader/book/batch/" + batchId + "\""));
		assertEquals("002.jpg", elements(batchId).get(0).getSrcFileName());
		assertEquals(1, elements(batchId).size());
	}

	@Test
	public void xmlRecordDataIsQueuedAsDataAndEachFileOfARequestGetsItsOwnResult() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = createBookBatch(session);
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", page);
		// One request carries an XML data file and a JPEG, and the answer is a JSON array with one
		// result per file, in posting order.
		JSONArray results = JSONArray.fromObject(postMultipart(session, "/upload/book", "batchId", batchId, "collectionId", "1001",
			"records.xml", "<records/>".getBytes(StandardCharsets.UTF_8), "001.jpg", page.toByteArray()).andReturn().getResponse().getContentAsString());
		assertEquals(2, results.size());
		// The XML file is flagged as data, with the flag as the string true, and it gets no
		// element; only the page becomes one.
		assertEquals("{\"isDataFile\":\"true\"}", results.getString(0));
		assertFalse(results.getJSONObject(1).has("isDataFile"));
		assertEquals("[001.jpg]", elements(batchId).stream().map(MediaBatchElement::getSrcFileName).collect(Collectors.toList()).toString());
	}

	@Test
	public void uploadToABatchNotOpenAndElementDeleteWithoutTheRightAreRefused() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long other = createBookBatch(session);
		long batchId = createBookBatch(session);
		// The batch other was created first, so once batchId has been created and opened, uploads
		// to other are refused with 403 and store nothing.
		postMultipart(session, "/upload/book", "batchId", other, "collectionId", "1001", "001.jpg", new byte[] { 1, 2, 3, 4 })
			.andExpect(status().isForbidden());
		assertTrue(elements(other).isEmpty());

		EditorStore store = editor.getStore();
		MediaBatchElement page;
		synchronized (store) {
			page = store.saveElement(store.getBatch(batchId), new MediaBatchElement("/tmp/001.jpg", "001.jpg"));
		}
		// The editor account lacks the right to delete, so the element put in directly above
		// survives its delete request.
		MockHttpSession noDeleteRight = signIn("editor", "editor");
		mvc.perform(get("/collection/1001").session(noDeleteRight));
		mvc.perform(delete("/book/batch/" + batchId + "/element/" + page.getBatchElementId()).session(noDeleteRight));
		assertEquals(1, elements(batchId).size());
	}

	private long createBookBatch(MockHttpSession session) throws Exception {
		mvc.perform(get("/collection/1001").session(session));
		// The create answers a redirect whose last path segment is the new id, so /book/batch/17
		// gives 17.
		String url = mvc.perform(get("/book/batch/create").session(session)).andReturn().getResponse().getRedirectedUrl();
		long batchId = Long.parseLong(url.substring(url.lastIndexOf('/') + 1));
		// Opening the new batch's page must render the books view; the tests expect uploads to go
		// only into the batch opened last this way.
		mvc.perform(get(url).session(session)).andExpect(view().name("books"));
		return batchId;
	}

	private List<MediaBatchElement> elements(long batchId) {
		synchronized (editor.getStore()) {
			// The element list is copied while the store's lock is held, so callers iterate over a
			// snapshot rather than the store's own list.
			return new ArrayList<>(editor.getStore().getBatch(batchId).batch.getBatchElements());
		}
	}

	/** Posts the files, one request each as the upload page's script does. */
	private void upload(MockHttpSession session, long batchId, String... names) throws Exception {
		for (String name : names) {
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			// Each .jpg is a blank 60 by 80 JPEG, and any other name gets the properties text
			// naming the book My Book with 3 pages.
			if (name.endsWith(".jpg")) {
				ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", file);
			} else {
				file.write("BookIdentifier=My Book\nTotalPages=3\n".getBytes(StandardCharsets.UTF_8));
			}
			// One post per file, each carrying batchId and collectionId 1001 as form fields.
			postMultipart(session, "/upload/book", "batchId", batchId, "collectionId", "1001", name, file.toByteArray());
		}
	}

	private MockHttpServletRequestBuilder validate(MockHttpSession session, long batchId, String... names) {
		MockHttpServletRequestBuilder request = post("/validate/book/batch/" + batchId).session(session);
		// Adds a filesBeingProcessed and elementIdsBeingProcessed pair for each batch element
		// whose name is listed, in the batch's element order; a listed name with no element adds
		// nothing.
		for (MediaBatchElement e : elements(batchId)) {
			if (Arrays.asList(names).contains(e.getSrcFileName())) {
				request.param("filesBeingProcessed", e.getSrcFileName()).param("elementIdsBeingProcessed", "" + e.getBatchElementId());
			}
		}
		return request;
	}
}
