package com.talrabex.uploader;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.Filter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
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
	@ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
	@ContextConfiguration("file:src/main/webapp/WEB-INF/uploader-servlet.xml") })
public abstract class UploaderWebTestBase {

	protected static final EditorServer editor;

	static {
		try {
			editor = EditorServer.start(0, "editor");
			Runtime.getRuntime().addShutdownHook(new Thread(editor::stop));
			File work = Files.createTempDirectory("uploader-test").toFile();
			System.setProperty("editorUrl", editor.getBaseUrl());
			System.setProperty("baseMediaDir", new File(work, "media").getPath());
			System.setProperty("queueFileDir", new File(work, "queue").getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		Filter shiroFilter = wac.getParent().getBean("shiroFilter", Filter.class);
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(shiroFilter).build();
	}

	/** Signs in through /login.htm and returns the session that holds the sign-in. */
	protected MockHttpSession signIn(String username, String password) throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(post("/login.htm").session(session).param("username", username).param("password", password));
		return session;
	}
}
