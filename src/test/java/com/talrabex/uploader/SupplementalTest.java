/*
 * Checks the supplemental files of a media, from upload to deletion. `processedMedia` first
 * uploads a plain JPEG as an ordinary upload, with an empty `srcMediaId`. It then waits until the
 * editor store has a media for the batch and the first element has status 4. Files posted
 * afterwards with that media's id in `srcMediaId` become its supplementals, which arrive in the
 * store asynchronously. The first test reads them back through the list page, the JSON items and
 * metadata endpoints, and a download link. It then deletes one and checks the store directly. The
 * second test repeats the upload as a user whose upload is refused.
 */
package com.talrabex.uploader;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import editorstub.EditorStore;

/** Supplemental files of a processed media. */
public class SupplementalTest extends UploaderWebTestBase {

	@Test
	public void supplementalFilesAreListedDescribedLinkedDownloadedAndDeleted() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = openNewBatch(session, "1001");
		EditorStore.MediaInfo media = processedMedia(session, batchId);
		// Each `byte[]` pair becomes a "file" part named by its file name, so two files go up in
		// one request. The non-empty `srcMediaId` ties them to the processed media.
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1001", "srcMediaId", media.id,
			"notes.txt", "first notes".getBytes(StandardCharsets.UTF_8), "scan.csv", "a,b".getBytes(StandardCharsets.UTF_8));
		// Supplementals reach the store in the background. This waits up to 60 s until both are
		// there.
		waitUntil(() -> media.supplementals.size() >= 2);
		List<?> records = (List<?>) mvc.perform(get("/suppl/batch/" + batchId).session(session)).andExpect(view().name("supplemental"))
			.andReturn().getModelAndView().getModel().get("recordList");
		// The first record is the one processed media. Its elements come back in upload order,
		// notes.txt before scan.csv.
		List<MediaBatchElement> suppls = ((InscribeMediaRecord) records.get(0)).getSupplElementList();
		assertEquals("notes.txt", suppls.get(0).getSrcFileName());
		assertEquals("scan.csv", suppls.get(1).getSrcFileName());
		// Offset 0 and size 10 cover both files, so scan.csv must appear in the JSON page.
		mvc.perform(get("/suppl/batch/items/" + batchId).param("offset", "0").param("size", "10").session(session))
			.andExpect(content().string(containsString("\"srcFileName\":\"scan.csv\"")));
		mvc.perform(get("/suppl/metadata/" + media.id).param("supplFileName", "scan.csv").session(session))
			.andExpect(content().string(containsString("\"fileName\":\"scan.csv\"")));

		// This is the id of notes.txt, the first element. The download and delete below both use
		// it.
		long supplId = suppls.get(0).getBatchElementId();
		// The answer is a JSON string, so stripping its quotes leaves the bare URL.
		String link = mvc.perform(get("/suppl/download/link/media/" + media.id + "/suppl/" + supplId).session(session))
			.andReturn().getResponse().getContentAsString().replace("\"", "");
		// The link is opened with a real connection, outside MockMvc. It must yield the bytes
		// uploaded as notes.txt.
		try (InputStream in = new URL(link).openStream()) {
			assertEquals("first notes", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
		// The delete answers with a JSON string holding the list page's path, including the
		// "/uploader" prefix.
		mvc.perform(delete("/suppl/media/" + media.id + "/batch/" + batchId).param("supplId", String.valueOf(supplId)).session(session))
			.andExpect(content().string("\"/uploader/suppl/batch/" + batchId + "\""));
		// Deleting notes.txt by its element id leaves only scan.csv on the media.
		assertEquals(1, media.supplementals.size());
		assertEquals("scan.csv", media.supplementals.get(0).fileName);
	}

	@Test
	public void userWithoutCreateSourceIsRefused() throws Exception {
		MockHttpSession admin = signIn("admin", "admin");
		long batchId = openNewBatch(admin, "1001");
		EditorStore.MediaInfo media = processedMedia(admin, batchId);
		MockHttpSession session = signIn("editor", "editor");
		// The editor user opens the same collection and batch first. That way the refusal comes
		// from the missing permission and not from a session without a current batch.
		mvc.perform(get("/collection/1001").session(session));
		mvc.perform(get("/batch/" + batchId).session(session));
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1001", "srcMediaId", media.id,
			"notes.txt", "x".getBytes(StandardCharsets.UTF_8))
			.andExpect(content().string(containsString("notes.txt : you have no permission to upload to this collection.")));
		// Gives any background processing half a second to show up before checking that nothing
		// was stored.
		Thread.sleep(500);
		assertTrue(media.supplementals.isEmpty());
	}

	/** Uploads photo.jpg into the batch and answers the media made of it once its element is finalized (waits up to 60 s). */
	private EditorStore.MediaInfo processedMedia(MockHttpSession session, long batchId) throws Exception {
		// `ImageIO` writes a blank 64×48 RGB image as JPEG bytes, enough for the app to make a
		// media from.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1001", "srcMediaId", "", "photo.jpg", jpeg.toByteArray());
		EditorStore store = editor.getStore();
		// Both reads run inside `waitUntil`'s lock on the store. They therefore see the same
		// state, and only status 4 of the first element counts as processed.
		assertTrue("photo.jpg was not processed", waitUntil(() -> !store.getMediaOfBatch(batchId).isEmpty()
			&& store.getBatch(batchId).batch.getBatchElements().get(0).getElementStatus() == 4));
		return store.getMediaOfBatch(batchId).get(0);
	}
}
