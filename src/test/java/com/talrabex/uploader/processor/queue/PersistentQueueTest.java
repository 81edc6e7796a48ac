package com.talrabex.uploader.processor.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The media processing queue: what the worker threads and the queue page rely on. */
public class PersistentQueueTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The queue file's folder need not exist yet, as queueFileDir of a first start. */
	private String queueFile() {
		// The "queue" subfolder is not created here. The queue must make it.
		return new File(folder.getRoot(), "queue/queue.dat").getPath();
	}

	@Test
	public void itemsStillQueuedAreThereInOrderAfterARestart() throws Exception {
		PersistentQueue<String> queue = new PersistentQueue<>(queueFile());
		queue.add("a.jpg");
		queue.add("b.jpg");
		queue.add("c.jpg");
		// The removal must reach the file, or the restarted queue would still hold a.jpg.
		assertEquals("a.jpg", queue.remove());

		// A second queue on the same file acts as a restart: it loads what the first one left.
		PersistentQueue<String> restarted = new PersistentQueue<>(queueFile());
		assertEquals(Arrays.asList("b.jpg", "c.jpg"), restarted.getList());
		assertEquals("b.jpg", restarted.remove());
		assertEquals("c.jpg", restarted.remove());
		// a queue that ran empty leaves nothing for the next start
		assertTrue(new PersistentQueue<String>(queueFile()).isEmpty());
	}

	/** The workers poll: null stands for "nothing yet", after a wait of up to a second. */
	@Test
	public void removeFromAnEmptyQueueGivesNull() throws Exception {
		assertNull(new PersistentQueue<String>(queueFile()).remove());
	}
}
