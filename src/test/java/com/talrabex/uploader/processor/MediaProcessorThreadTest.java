/*
 * Runs `MediaProcessorThread` on its own thread over a file-backed queue holding one runner that
 * throws and one that succeeds. The queue is told to stop producing before the worker starts. The
 * test waits at most 10 s for the worker to end, then checks that only the good item was processed
 * and that the observer heard about both items.
 */
package com.talrabex.uploader.processor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talrabex.uploader.processor.queue.PersistentQueue;

/** The queue's worker, as MediaProcessorRunnerManager starts it. */
public class MediaProcessorThreadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Static, so it is reached from whichever `Runner` objects the worker takes from the queue,
	 * not only the ones built here.
	 */
	static final List<String> processed = new ArrayList<>();

	/** A runner whose processing fails with a runtime exception, or else notes its file as processed. */
	static class Runner extends MediaProcessorRunner {
		private static final long serialVersionUID = 1L;

		Runner(String fileName) {
			// The file name `getFileName()` reports is taken from this `File`.
			setFileInQueue(new File(fileName));
		}

		@Override
		public void run() {
			// Any file name starting with "broken" throws, standing for a runner whose processing
			// fails.
			if (getFileName().startsWith("broken")) {
				throw new IllegalStateException("cannot process " + getFileName());
			}
			processed.add(getFileName());
		}
	}

	@Test
	public void aFailingItemDoesNotStopTheWorker() throws Exception {
		PersistentQueue<MediaProcessorRunner> queue = new PersistentQueue<>(new File(folder.getRoot(), "itemQueue").getPath());
		queue.add(new Runner("broken.jpg"));
		queue.add(new Runner("a.jpg"));
		// Cleared before the worker starts, so once both items are taken there is nothing left to
		// wait for.
		queue.continueProducing = false;
		MediaProcessorThread worker = new MediaProcessorThread(queue);
		List<Object> notices = new ArrayList<>();
		// Each notice's argument is kept, so the count below covers every notice the worker sends.
		worker.addObserver((thread, info) -> notices.add(info));

		Thread thread = new Thread(worker);
		thread.start();
		thread.join(10000);
		// broken.jpg was queued first and threw, yet a.jpg was still processed after it.
		assertEquals("[a.jpg]", processed.toString());
		assertEquals(4, notices.size()); // running, then not running, for each item
	}
}
