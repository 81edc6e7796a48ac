package com.talrabex.uploader;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.servlet.Filter;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import editorstub.EditorServer;

/**
 * Runs the web app as web.xml joins it (root context, dispatcher context, Shiro filter) against
 * the editor server stand-in, started once on a free port.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
	// The first context is the parent of the second, and wac is the child, so the root context's
	// beans are reached through wac.getParent().
	@ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
	@ContextConfiguration("file:src/main/webapp/WEB-INF/uploader-servlet.xml") })
public abstract class UploaderWebTestBase {

	// Static, so one server is started per JVM and shared by every subclass.
	protected static final EditorServer editor;

	static {
		try {
			// Port 0 lets the system pick a free port. getBaseUrl carries the actual port.
			editor = EditorServer.start(0, "editor");
			// There is no per-class teardown, so the server is stopped only at JVM exit.
			Runtime.getRuntime().addShutdownHook(new Thread(editor::stop));
			// A fresh folder per JVM. Persisted queue files or media of earlier runs would
			// otherwise be picked up.
			File work = Files.createTempDirectory("uploader-test").toFile();
			// These are set in the static initializer, which runs before SpringJUnit4ClassRunner
			// builds the contexts, so the contexts see them.
			System.setProperty("editorUrl", editor.getBaseUrl());
			System.setProperty("baseMediaDir", new File(work, "media").getPath());
			System.setProperty("queueFileDir", new File(work, "queue").getPath());
		} catch (Exception e) {
			// Any failure here surfaces as ExceptionInInitializerError, and every test of every
			// subclass then fails.
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		// MockMvc does not apply web.xml filters, so the Shiro filter is added by hand. Without it
		// there is no sign-in and no permission check.
		Filter shiroFilter = wac.getParent().getBean("shiroFilter", Filter.class);
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(shiroFilter).build();
	}

	/** Signs in through /login.htm and returns the session that holds the sign-in. */
	protected MockHttpSession signIn(String username, String password) throws Exception {
		// The session carries the Shiro sign-in between requests. The login response is not
		// checked, so a wrong password shows up only in later requests.
		MockHttpSession session = new MockHttpSession();
		mvc.perform(post("/login.htm").session(session).param("username", username).param("password", password));
		return session;
	}

	/** Opens the collection and creates a batch in it through the app; answers the new batch's id. */
	protected long createBatch(MockHttpSession session, String collectionId) throws Exception {
		// The collection must be the session's collection before /batch/create.
		mvc.perform(get("/collection/" + collectionId).session(session));
		// The redirect ends with the new id, for example ".../batch/42" gives 42. If there is no
		// redirect, url is null and this throws NullPointerException.
		String url = mvc.perform(get("/batch/create").session(session)).andReturn().getResponse().getRedirectedUrl();
		return Long.parseLong(url.substring(url.lastIndexOf('/') + 1));
	}

	/** Creates a batch in the collection and opens its page, which makes it the session's batch; answers its id. */
	protected long openNewBatch(MockHttpSession session, String collectionId) throws Exception {
		long batchId = createBatch(session, collectionId);
		mvc.perform(get("/batch/" + batchId).session(session));
		return batchId;
	}

	/**
	 * Posts a real multipart body, which the app's own multipart resolver parses behind the Shiro filter
	 * (MockMvc's multipart() does not get there). namesAndValues are pairs: a byte[] value is a part
	 * "file" whose file name is the name; any other value is a text field of that name.
	 */
	protected ResultActions postMultipart(MockHttpSession session, String url, Object... namesAndValues) throws Exception {
		MultipartEntityBuilder body = MultipartEntityBuilder.create();
		// Arguments come in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a name
		// that isn't a String throws ClassCastException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String name = (String) namesAndValues[i];
			if (namesAndValues[i + 1] instanceof byte[]) {
				// Every file part is named "file". Several files go as repeated parts, in argument
				// order.
				body.addBinaryBody("file", (byte[]) namesAndValues[i + 1], ContentType.APPLICATION_OCTET_STREAM, name);
			} else {
				// A long batchId is sent as its decimal text.
				body.addTextBody(name, String.valueOf(namesAndValues[i + 1]));
			}
		}
		HttpEntity entity = body.build();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		// The content type must come from the entity because it carries the part boundary.
		return mvc.perform(post(url).session(session).contentType(entity.getContentType().getValue()).content(out.toByteArray()));
	}

	/** Checks the condition, holding the editor store's lock, every 100 ms for up to 60 s; answers whether it came true. */
	protected static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 600 checks 100 ms apart make about 60 s, plus the time the checks take.
		for (int i = 0; i < 600; i++) {
			// The lock is held only while checking, never while sleeping, so threads that lock the
			// store can progress between checks.
			synchronized (editor.getStore()) {
				if (condition.getAsBoolean()) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}
}
