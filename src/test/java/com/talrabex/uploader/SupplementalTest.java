package com.talrabex.uploader;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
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
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import editorstub.EditorStore;

/** Job 11: supplemental files of a processed media. */
public class SupplementalTest extends UploaderWebTestBase {

	@Test
	public void supplementalFilesAreListedDescribedLinkedDownloadedAndDeleted() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = createBatch(session);
		EditorStore.MediaInfo media = processedMedia(session, batchId);
		upload(session, batchId, media.id, "notes.txt", "first notes", "scan.csv", "a,b");
		for (int i = 0; i < 600 && media.supplementals.size() < 2; i++) {
			Thread.sleep(100);
		}
		List<?> records = (List<?>) mvc.perform(get("/suppl/batch/" + batchId).session(session)).andExpect(view().name("supplemental"))
			.andReturn().getModelAndView().getModel().get("recordList");
		List<MediaBatchElement> suppls = ((InscribeMediaRecord) records.get(0)).getSupplElementList();
		assertEquals("notes.txt", suppls.get(0).getSrcFileName());
		assertEquals("scan.csv", suppls.get(1).getSrcFileName());
		mvc.perform(get("/suppl/batch/items/" + batchId).param("offset", "0").param("size", "10").session(session))
			.andExpect(content().string(containsString("\"srcFileName\":\"scan.csv\"")));
		mvc.perform(get("/suppl/metadata/" + media.id).param("supplFileName", "scan.csv").session(session))
			.andExpect(content().string(containsString("\"fileName\":\"scan.csv\"")));

		long supplId = suppls.get(0).getBatchElementId();
		String link = mvc.perform(get("/suppl/download/link/media/" + media.id + "/suppl/" + supplId).session(session))
			.andReturn().getResponse().getContentAsString().replace("\"", "");
		try (InputStream in = new URL(link).openStream()) {
			assertEquals("first notes", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
		mvc.perform(delete("/suppl/media/" + media.id + "/batch/" + batchId).param("supplId", String.valueOf(supplId)).session(session))
			.andExpect(content().string("\"/uploader/suppl/batch/" + batchId + "\""));
		assertEquals(1, media.supplementals.size());
		assertEquals("scan.csv", media.supplementals.get(0).fileName);
	}

	@Test
	public void userWithoutCreateSourceIsRefused() throws Exception {
		MockHttpSession admin = signIn("admin", "admin");
		long batchId = createBatch(admin);
		EditorStore.MediaInfo media = processedMedia(admin, batchId);
		MockHttpSession session = signIn("editor", "editor");
		mvc.perform(get("/collection/1001").session(session));
		mvc.perform(get("/batch/" + batchId).session(session));
		upload(session, batchId, media.id, "notes.txt", "x").andExpect(content()
			.string(containsString("notes.txt : you have no permission to upload to this collection.")));
		Thread.sleep(500);
		assertTrue(media.supplementals.isEmpty());
	}

	private long createBatch(MockHttpSession session) throws Exception {
		mvc.perform(get("/collection/1001").session(session));
		String url = mvc.perform(get("/batch/create").session(session)).andReturn().getResponse().getRedirectedUrl();
		mvc.perform(get(url).session(session));
		return Long.parseLong(url.substring(url.lastIndexOf('/') + 1));
	}

	/** Uploads photo.jpg into the batch and answers the media made of it once its element is finalized (waits up to 60 s). */
	private EditorStore.MediaInfo processedMedia(MockHttpSession session, long batchId) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		upload(session, batchId, "", "photo.jpg", jpeg.toByteArray());
		EditorStore store = editor.getStore();
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			synchronized (store) {
				List<EditorStore.MediaInfo> media = store.getMediaOfBatch(batchId);
				if (!media.isEmpty() && store.getBatch(batchId).batch.getBatchElements().get(0).getElementStatus() == 4) {
					return media.get(0);
				}
			}
		}
		throw new AssertionError("photo.jpg was not processed");
	}

	/** Posts /upload with srcMediaId (blank for media) and the files given as name, content, name, content... */
	private ResultActions upload(MockHttpSession session, long batchId, Object srcMediaId, Object... files) throws Exception {
		MultipartEntityBuilder body = MultipartEntityBuilder.create();
		for (int i = 0; i < files.length; i += 2) {
			byte[] content = files[i + 1] instanceof String ? ((String) files[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) files[i + 1];
			body.addBinaryBody("file", content, ContentType.APPLICATION_OCTET_STREAM, (String) files[i]);
		}
		HttpEntity entity = body.build();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		return mvc.perform(post("/upload").contentType(entity.getContentType().getValue()).content(out.toByteArray()).session(session)
			.param("batchId", String.valueOf(batchId)).param("collectionId", "1001").param("srcMediaId", String.valueOf(srcMediaId)));
	}
}
