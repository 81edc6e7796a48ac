package com.talrabex.uploader.processor;

import com.talrabex.uploader.processor.queue.PersistentQueue;
import com.talrabex.uploader.util.QueueUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queue consumer. 
 * - Single queue, but multiple threads to execute items.
 *
 */
public class MediaProcessorThread extends Observable implements Runnable {
	protected final Log logger = LogFactory.getLog(getClass());

	public final static int TASK_NOT_RUNNING = 0;
	public final static int TASK_RUNNING = 1;

	protected PersistentQueue<MediaProcessorRunner> queue;
	private int state = 0;
	private Map<String, Object> processingInfo = new HashMap<String, Object>();
	
	public MediaProcessorThread() {
		
	}
	
	public MediaProcessorThread(PersistentQueue<MediaProcessorRunner> queue) {
		this.queue = queue;
	}

	@Override
	public void run() {
		try {			
			// A consumer keeps looping while the producer flag is set or items remain. It exits
			// only when both conditions fail.
			while (queue.continueProducing || !queue.isEmpty()) {
				// The loop does not sleep when this call returns null.
				Runnable proc = (Runnable) QueueUtil.getItemFromQueue(this.queue);
				if (proc != null) {
					// Each task triggers two notifications, one at start and one at end. The same
					// processingInfo map is handed to the runner and then sent to observers.
					this.state = TASK_RUNNING;
					stateChanged();
					if (proc instanceof MediaProcessorRunner) {
						((MediaProcessorRunner) proc).setProcessingInfo(processingInfo);
					}
					logger.debug("MediaProcessorRunner.run() in " + Thread.currentThread().getName() + " Running.");
					proc.run();
					this.state = TASK_NOT_RUNNING;
					stateChanged();
				}
			}
		} catch (Exception e) {
			// Any exception ends this consumer for good, and the pool does not replace it.
			e.printStackTrace();
		} 
	}
	private void stateChanged() {
		setChanged();
		notifyObservers(this.processingInfo);
		// A fresh map after each notification means observers never see entries from the next
		// task.
		processingInfo = new HashMap<String, Object>();
	}

}
