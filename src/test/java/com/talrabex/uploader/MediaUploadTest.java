/*
 * Uploads generated images, a PDF and a short MP4 video into batches, then waits for processing to
 * turn them into media in the editor stub's store. awaitMedia polls the store until a batch has
 * exactly the expected number of media and every element has status 4, and returns the media by
 * file name for the checks. The tests also cover the status and duplicate-name answers, metadata
 * reads, deleting media and elements, uploads to a batch that is not open, and linking media to
 * records by a link field or a mapping record id. The file makers build each test file in memory,
 * except the video, which goes through a temporary file.
 */
package com.talrabex.uploader;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.lunaimaging.inscribe.domain.MediaBatchElement;

import editorstub.EditorStore;

public class MediaUploadTest extends UploaderWebTestBase {

	@Test
	public void imagesPdfAndVideoUploadedIntoABatchEndAsProcessedMedia() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = openNewBatch(session, "1001");
		// Label detection is enabled for the open batch's collection before any upload, so the
		// processed JPEGs carry that analysis.
		mvc.perform(post("/batch/settings").session(session).param("labelDetectionEnabled", "true"));
		mvc.perform(get("/upload").session(session).param("batchId", "" + batchId).param("collectionId", "1001")).andExpect(view().name("upload"));
		// All four files go in one multipart request.
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1001",
			"a.jpg", jpeg(), "b.jpg", jpeg(), "doc.pdf", pdf(), "clip.mp4", mp4());

		// each file, the PDF's first page and the video's frame become media made of the files the editor received
		Map<String, EditorStore.MediaInfo> media = awaitMedia(batchId, 6);
		for (String image : new String[] { "a.jpg", "b.jpg", "doc.jpg", "clip.bmp" }) {
			assertEquals(5, media.get(image).files.size()); // Size0 to Size4
		}
		assertTrue(media.get("doc.pdf").files.containsKey("MISC") && media.get("clip.mp4").files.containsKey("VIDEO"));
		assertEquals("[LABEL_DETECTION]", media.get("a.jpg").imageAnalysis.toString());
		Map<String, MediaBatchElement> elements = new HashMap<>();
		editor.getStore().getBatch(batchId).batch.getBatchElements().forEach(e -> elements.put(e.getSrcFileName(), e));
		// The image made from the PDF is written next to the PDF's own uploaded file.
		assertEquals(new File(elements.get("doc.pdf").getSrcFilePath()).getParent(), new File(elements.get("doc.jpg").getSrcFilePath()).getParent());

		// Status is asked for two named files; the answer has one mediaInfo for each, and a batch
		// summary that counts all six processed media.
		JSONObject status = JSONObject.fromObject(answer(post("/elements/status/batch/" + batchId).session(session)
				.param("filesBeingProcessed", "a.jpg", "clip.mp4").param("elementIdsBeingProcessed", "1", "2")));
		assertEquals(2, status.getJSONArray("mediaInfos").size());
		assertEquals(6, status.getJSONObject("batchSummary").getInt("processedMediaCount"));
		assertEquals("false", answer(get("/elements/summary/batch/" + batchId).session(session)));
	}

	@Test
	public void processedMediaIsFoundReadRefusedAgainAndDeleted() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = openNewBatch(session, "1002");
		mvc.perform(post("/batch/settings").session(session).param("labelDetectionEnabled", "true"));
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1002", "c.jpg", jpeg());
		EditorStore.MediaInfo media = awaitMedia(batchId, 1).get("c.jpg");
		assertTrue(media.imageAnalysis.isEmpty()); // 1002 allows no image analysis

		// The filenames value joins names with ]|#, here c.jpg and d.jpg; only c.jpg is in the
		// batch, so only it is answered.
		assertEquals("[\"c.jpg\"]", answer(post("/batch/contains/elements/" + batchId).session(session)
				.param("collectionId", "1002").param("filenames", "c.jpg]|#d.jpg")));
		// The metadata endpoint answers the media's stored metadata text unchanged.
		assertEquals(media.metadata, answer(get("/metadata/" + media.id).session(session)));
		// Posting c.jpg again while its element exists is refused with an error in that file's
		// result.
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1002", "c.jpg", jpeg())
			.andExpect(content().string(containsString("c.jpg already exists in the batch.")));

		mvc.perform(delete("/media/" + media.id + "/batch/" + batchId).session(session));
		assertTrue(editor.getStore().getMediaOfBatch(batchId).isEmpty());
		List<MediaBatchElement> elements = editor.getStore().getBatch(batchId).batch.getBatchElements();
		assertTrue(elements.isEmpty()); // the media's element went with it, so c.jpg may be uploaded again
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1002", "c.jpg", jpeg());
		// The re-upload becomes new media with an id other than the deleted one.
		assertTrue(awaitMedia(batchId, 1).get("c.jpg").id != media.id);
		mvc.perform(delete("/batch/" + batchId + "/element/" + elements.get(0).getBatchElementId()).session(session));
		assertTrue(elements.isEmpty());
	}

	@Test
	public void onlyTheOpenBatchTakesUploadsAndEachFileOfARequestGetsItsOwnResult() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long other = openNewBatch(session, "1002");
		long batchId = openNewBatch(session, "1002");
		// The batch other was opened first, so once batchId is opened an upload to other is
		// refused with 403 and adds no element.
		postMultipart(session, "/upload", "batchId", other, "collectionId", "1002", "f.jpg", jpeg()).andExpect(status().isForbidden());
		assertTrue(editor.getStore().getBatch(other).batch.getBatchElements().isEmpty());

		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1002", "f.jpg", jpeg());
		// f.jpg is already in the batch, so in this two-file request only its result has an error;
		// g.jpg's result carries its name and no error, and awaitMedia then expects just the two
		// media f.jpg and g.jpg.
		JSONArray results = JSONArray.fromObject(postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1002",
			"f.jpg", jpeg(), "g.jpg", jpeg()).andReturn().getResponse().getContentAsString());
		assertEquals(2, results.size());
		assertEquals("f.jpg already exists in the batch.", results.getJSONObject(0).getString("error"));
		assertEquals("g.jpg", results.getJSONObject(1).getString("name"));
		assertFalse(results.getJSONObject(1).has("error"));
		awaitMedia(batchId, 2);
	}

	@Test
	public void processedMediaIsLinkedToTheRecordThatNamesItOrThatItIsMappedTo() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = openNewBatch(session, "1002");
		mvc.perform(post("/batch/settings").session(session).param("labelDetectionEnabled", "true"));
		EditorStore.RecordInfo named;
		EditorStore.RecordInfo mapped;
		synchronized (editor.getStore()) {
			named = editor.getStore().addRecord("1002", batchId, null);
			// Only the named record has a Filename value, which matches the upload d.bmp; the
			// mapped record is reached only through the mappingRecordId field.
			named.fields.put("Filename", "d.bmp");
			mapped = editor.getStore().addRecord("1002", batchId, null);
		}
		// autoLinkField names the record field that is compared with the upload file names.
		mvc.perform(post("/batch/settings").session(session).param("autoLinkField", "Filename").param("autoLinkOption", "3"));
		// d.bmp carries JPEG bytes under a .bmp name.
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1002", "d.bmp", jpeg());
		// mappingRecordId is posted as a form field ahead of the file, tying e.jpg to the mapped
		// record.
		postMultipart(session, "/upload", "batchId", batchId, "collectionId", "1002", "mappingRecordId", mapped.id, "e.jpg", jpeg());
		Map<String, EditorStore.MediaInfo> media = awaitMedia(batchId, 2);
		assertTrue(named.mediaIds.contains(media.get("d.bmp").id));
		assertTrue(mapped.mediaIds.contains(media.get("e.jpg").id));
	}

	/** The batch's media by name once it has this many and all elements are finalized (waits up to 60 s). */
	private static Map<String, EditorStore.MediaInfo> awaitMedia(long batchId, int count) throws Exception {
		EditorStore store = editor.getStore();
		Map<String, EditorStore.MediaInfo> media = new HashMap<>();
		boolean made = waitUntil(() -> {
			// The map is rebuilt on each poll so it shows only the store's current media; if a
			// name repeats, the last media put under it is kept.
			media.clear();
			store.getMediaOfBatch(batchId).forEach(m -> media.put(m.fileName, m));
			// Needs exactly count media, so an extra one also keeps the wait going, and every
			// element must have status 4.
			return media.size() == count && store.getBatch(batchId).batch.getBatchElements().stream().allMatch(e -> e.getElementStatus() == 4);
		});
		// When waitUntil gives false the test fails, and the message lists the names seen on the
		// last poll.
		assertTrue("Media made: " + media.keySet(), made);
		return media;
	}

	private String answer(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	private static BufferedImage image(int x) {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// Draws a bar 16 pixels wide from x across the full height, so images made with different
		// x differ.
		image.getGraphics().fillRect(x, 0, 16, 48);
		return image;
	}

	private static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image(0), "jpg", out);
		return out.toByteArray();
	}

	private static byte[] pdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The document has a single blank page and is saved into memory; the try closes it after
		// the save.
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(out);
		}
		return out.toByteArray();
	}

	private static byte[] mp4() throws Exception {
		File file = File.createTempFile("clip", ".mp4");
		// Five frames at 5 frames per second, with the bar at x = 0, 12, 24, 36 and 48; the last
		// bar spans pixels 48 to 63, still inside the 64 pixel width.
		AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, 5);
		for (int i = 0; i < 5; i++) {
			encoder.encodeImage(image(12 * i));
		}
		encoder.finish();
		return FileUtils.readFileToByteArray(file);
	}
}
