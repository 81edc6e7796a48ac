/*
 * Drives the `UploaderClient` bean from uploader-task.xml through a whole batch life cycle in
 * collection 1002: create, list, rename, read back, delete, list again. The calls run inside
 * `Subject.execute`, which binds the admin subject to the running thread, so code that asks Shiro
 * for the current subject gets "admin". The task context is closed by try-with-resources when the
 * test ends.
 */
package com.talrabex.uploader.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.lunaimaging.inscribe.domain.MediaBatch;
import com.talrabex.uploader.UploaderWebTestBase;

/** The app's UploaderClient, wired by uploader-task.xml, against the editor server stand-in of the base class. */
public class UploaderClientTest extends UploaderWebTestBase {

	@Test
	public void createsListsRenamesAndDeletesAMediaBatch() throws Exception {
		// A fresh `DefaultSecurityManager` with the principal "admin" in realm "test" is enough to
		// build the subject. No sign-in happens.
		Subject admin = new Subject.Builder(new DefaultSecurityManager())
			.principals(new SimplePrincipalCollection("admin", "test")).buildSubject();
		try (ClassPathXmlApplicationContext tasks = new ClassPathXmlApplicationContext("uploader-task.xml")) {
			UploaderClient client = tasks.getBean("uploaderClient", UploaderClient.class);
			admin.execute(() -> {
				// The client answers the new id as a String. It is turned into a Long to compare
				// with `getBatchId()`.
				String batchId = client.requestCreateMediaBatch("1002");
				assertTrue(ids(client.requestGetMediaBatches("1002", "admin", false)).contains(Long.valueOf(batchId)));
				assertTrue(client.requestChangeBatchName("Roses", "1002", batchId));
				assertEquals("Roses", client.requestGetMediaBatchById(batchId, "1002", "admin").getBatchName());
				assertTrue(client.requestDeleteMediaBatch(batchId, "1002", null, "xMediaRec"));
				assertFalse(ids(client.requestGetMediaBatches("1002", "admin", false)).contains(Long.valueOf(batchId)));
			});
		}
	}

	/**
	 * Collects the batch ids. A null list counts as empty, so a null answer fails the first
	 * membership check and passes the last one.
	 */
	private static List<Long> ids(List<MediaBatch> batches) {
		List<Long> ids = new ArrayList<>();
		for (MediaBatch batch : batches == null ? new ArrayList<MediaBatch>() : batches) {
			ids.add(batch.getBatchId());
		}
		return ids;
	}
}
