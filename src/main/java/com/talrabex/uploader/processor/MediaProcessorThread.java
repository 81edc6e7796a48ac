package com.talrabex.uploader.processor;

import com.talrabex.uploader.processor.queue.PersistentQueue;
import com.talrabex.uploader.util.QueueUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * MediaProcessorThread runs the work of the MediaProcessorRunner class. This class takes care of polling the
 * queue of files to be processed and runs each MediaProcessorRunner taken from it.
 */
public class MediaProcessorThread extends Observable implements Runnable
{
	// Initialize the logger
	private static final Logger logger = Logger.getLogger(MediaProcessorThread.class);

	public static final int TASK_NOT_RUNNING = 0;

	public static final int TASK_RUNNING = 1;

	protected PersistentQueue<MediaProcessorRunner> queue;

	private int state = TASK_NOT_RUNNING;

	private Map<String, Object> processingInfo = new HashMap<String, Object>();

	public MediaProcessorThread(PersistentQueue<MediaProcessorRunner> workQueue)
	{
		this.queue = workQueue;
	}

	public MediaProcessorThread()
	{
	}

	@Override
	public void run()
	{
		try
		{
			// Keeps polling while the producer is active, and after it stops, drains the remaining
			// items before exiting.
			while (queue.continueProducing || !queue.isEmpty())
			{
				Runnable proc = QueueUtil.getItemFromQueue(queue);

				// A null item means nothing was available on this poll, so the loop tries again.
				if (proc != null)
				{
					state = TASK_RUNNING;
					// Observers receive the current info map, and then the thread starts a new
					// one. The runner below writes into the new map, so the notification after it
					// carries that run's status.
					stateChanged();
					if (proc instanceof MediaProcessorRunner)
					{
						((MediaProcessorRunner) proc).setProcessingInfo(this.processingInfo);
					}
					logger.debug("MediaProcessorRunner.run() in " + Thread.currentThread().getName() + " Running.");
					try
					{
						proc.run();
					}
					catch (RuntimeException e)
					{
						// A failing runner loses only its own item; the worker goes on with the next one.
						logger.error("MediaProcessorRunner.run() failed in " + Thread.currentThread().getName(), e);
					}
					state = TASK_NOT_RUNNING;
					stateChanged();
				}
			}
		}
		catch (Exception e)
		{
			// An exception from the queue or an observer ends this worker's loop for good, and the
			// pool does not restart it.
			e.printStackTrace();
		}
	}

	private void stateChanged()
	{
		setChanged();
		notifyObservers(this.processingInfo);
		this.processingInfo = new HashMap<String, Object>();
	}
}
