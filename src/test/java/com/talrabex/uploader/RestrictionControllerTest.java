/*
 * Checks that a batch restriction posted as JSON is saved on that batch alone, and that a badly
 * formed run time saves nothing. Each test signs in as admin and creates batches in collection
 * 1001 through the app. The first test reads the server time first, so the run time it posts
 * matches the form the server itself shows. The `restriction` helper reads each batch's saved
 * options back from the model of the restrictions page.
 */
package com.talrabex.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

import com.lunaimaging.inscribe.domain.BatchRestrictionOptions;

/** A batch's restriction, set with a JSON body and shown on the restrictions page. */
public class RestrictionControllerTest extends UploaderWebTestBase {

	/**
	 * The `%s` is the run time. `filter` comes back from `getQuery()`, and the quoted "2" comes
	 * back as the int 2.
	 */
	private static final String BODY = "{\"filter\":\"Title:rose\",\"permittedUserList\":[\"ann\",\"bob\"],"
		+ "\"restrictionType\":\"2\",\"runAt\":\"%s\"}";

	@Test
	public void restrictionSetOnOneBatchReadsBackOnThatBatchOnly() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		String serverTime = mvc.perform(get("/batch/restriction/get-server-time").session(session))
			.andReturn().getResponse().getContentAsString();
		// Pulls the `serverTime` value out of the JSON answer. If the key is missing, `replaceAll`
		// leaves the whole body unchanged, and the parse below fails.
		String time = serverTime.replaceAll(".*\"serverTime\":\"([^\"]+)\".*", "$1");
		// Throws `DateTimeParseException` unless the server time has the `h:mm a` form, such as
		// "3:05 PM". That is the same form the POST below uses.
		LocalTime.parse(time, DateTimeFormatter.ofPattern("h:mm a"));
		// Both batches are in the same collection, so only the batch id tells their restrictions
		// apart.
		long restricted = createBatch(session, "1001");
		long other = createBatch(session, "1001");

		mvc.perform(post("/batch/restriction/" + restricted).session(session).contentType(MediaType.APPLICATION_JSON)
			.content(String.format(BODY, "3:05 PM"))).andExpect(redirectedUrl("/batch/restriction/" + restricted));

		BatchRestrictionOptions saved = restriction(session, restricted);
		// "3:05 PM" parses to 15:05. Only a time is posted, so the saved run time is expected on
		// today's date.
		assertEquals(Arrays.asList("Title:rose", Arrays.asList("ann", "bob"), 2, LocalDateTime.of(LocalDate.now(), LocalTime.of(15, 5))),
			Arrays.asList(saved.getQuery(), saved.getPermittedUserList(), saved.getRestrictionType(), saved.getRunAt()));
		// The batch that was not posted to reads back defaults: type 0 here and an empty user list
		// below.
		assertEquals(0, restriction(session, other).getRestrictionType());
		assertTrue(restriction(session, other).getPermittedUserList().isEmpty());
	}

	@Test
	public void aRunAtNotInTheServerTimeFormIsRejectedAndNothingIsSaved() throws Exception {
		MockHttpSession session = signIn("admin", "admin");
		long batchId = createBatch(session, "1001");
		try {
			mvc.perform(post("/batch/restriction/" + batchId).session(session).contentType(MediaType.APPLICATION_JSON)
				.content(String.format(BODY, "15:05")));
			fail("accepted a runAt of another form");
		} catch (Exception e) {
			// `perform` does not return an answer here. The exception it throws carries the parse
			// failure of "15:05" as its cause.
			assertEquals(java.time.format.DateTimeParseException.class, e.getCause().getClass());
		}
		// Type 0 shows the failed POST left the batch's restriction unchanged.
		assertEquals(0, restriction(session, batchId).getRestrictionType());
	}

	/**
	 * The model is only read once the view is checked to be `restrictions`, so a redirect or error
	 * page fails here instead.
	 */
	private BatchRestrictionOptions restriction(MockHttpSession session, long batchId) throws Exception {
		return (BatchRestrictionOptions) mvc.perform(get("/batch/restriction/" + batchId).session(session))
			.andExpect(view().name("restrictions")).andReturn().getModelAndView().getModel().get("restrictionOptions");
	}
}
