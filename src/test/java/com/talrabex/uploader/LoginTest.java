/*
 * Checks sign-in and sign-out at /login.htm. Good credentials redirect to the collections page,
 * whose model lists as many collections as the editor stub's store holds, while a wrong password
 * or an account without uploader permission stays on the login view. Each test uses its own
 * request or session, so no sign-in state carries over between tests.
 */
package com.talrabex.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.lunaimaging.inscribe.domain.Collection;

public class LoginTest extends UploaderWebTestBase {

	@Test
	public void signInListsCollectionsAndSignOutEndsIt() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// Good credentials redirect to an absolute URL, with the plain http scheme and the
		// /uploader context path in front of the collections page.
		mvc.perform(post("/login.htm").session(session).param("username", "admin").param("password", "admin"))
			.andExpect(redirectedUrl("http://localhost/uploader/collections.htm"));
		List<?> collections = (List<?>) mvc.perform(get("/collections.htm").session(session))
			.andExpect(view().name("home")).andReturn().getModelAndView().getModel().get("collectionList");
		// The collection list must match the store's collection count.
		assertEquals(editor.getStore().getCollections().size(), collections.size());
		assertNotNull(((Collection) collections.get(0)).getCollectionIdString());

		mvc.perform(get("/logout.htm").session(session));
		// After logout the same session is sent back to the login page.
		mvc.perform(get("/collections.htm").session(session)).andExpect(redirectedUrl("/login.htm"));
	}

	@Test
	public void signInOverASecureConnectionIsSentOnOverIt() throws Exception {
		// A secure request gets the same redirect but with the https scheme.
		mvc.perform(post("/login.htm").secure(true).param("username", "admin").param("password", "admin"))
			.andExpect(redirectedUrl("https://localhost/uploader/collections.htm"));
	}

	@Test
	public void wrongPasswordShowsTheErrorOnTheLoginPage() throws Exception {
		// A failed password renders the login view again with an error request attribute set.
		mvc.perform(post("/login.htm").param("username", "admin").param("password", "wrong"))
			.andExpect(view().name("login")).andExpect(request().attribute("error", org.hamcrest.CoreMatchers.notNullValue()));
	}

	@Test
	public void accountWithoutUploaderPermissionIsRefused() throws Exception {
		// The guest account gives its own correct password yet is refused, which shows in the
		// model as uploaderAccessDenied.
		mvc.perform(post("/login.htm").param("username", "guest").param("password", "guest"))
			.andExpect(view().name("login")).andExpect(model().attribute("uploaderAccessDenied", true));
	}
}
