package com.talrabex.uploader.processor.queue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A first-in first-out work queue kept in a file, so that queued items survive a restart.
 *
 * The file is an object log: add appends the item and remove appends a PersistentQueueDeleteMarker,
 * which stands for the removal of the oldest item. On open the log is replayed and rewritten with
 * only the items still queued; it is rewritten again each time the queue runs empty.
 * All methods are synchronized, so several threads may take items from one queue.
 */
public class PersistentQueue<T extends Serializable>
{
	protected static final Log logger = LogFactory.getLog(PersistentQueue.class);

	/** How long remove waits for an item when the queue is empty, so pollers do not spin. */
	protected static final long REMOVE_WAIT_MILLIS = 1000;

	/** Polled by the worker threads: they keep taking items while this is set, or while items remain. */
	public volatile boolean continueProducing = true;

	protected final File file;
	protected final LinkedList<T> items = new LinkedList<T>();
	/**
	 * Stays open for the queue's lifetime and is closed only when rewrite replaces it.
	 */
	protected ObjectOutputStream out;

	/**
	 * Opens the queue kept in the file, replaying what it holds.
	 *
	 * @throws IOException if the file cannot be read (e.g. it holds items of a changed class) or written
	 */
	public PersistentQueue(String filePath) throws IOException
	{
		file = new File(filePath);
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
		{
			dir.mkdirs();
		}
		// An empty file is skipped because opening an ObjectInputStream on it throws EOFException
		// before the replay loop's catch applies.
		if (file.isFile() && file.length() > 0)
		{
			replay();
		}
		// Compacts the log to the replayed items and opens the stream that add and remove append
		// to. For a new file it writes just the stream header.
		rewrite();
	}

	/** Appends the item to the queue and to the file. */
	public synchronized void add(T item) throws IOException
	{
		try
		{
			write(item);
		}
		catch (IOException e)
		{
			// A failed write (e.g. an item that cannot be serialized) may leave a broken record:
			// start the log again without it
			rewrite();
			throw e;
		}
		// The item joins the list only after its record is written, so a failed write leaves the
		// list unchanged.
		items.addLast(item);
		// Wakes any remove waiting on an empty queue.
		notifyAll();
	}

	/**
	 * Takes the oldest item; when the queue is empty it waits up to a second for one.
	 *
	 * @return the item, or null if the queue is still empty
	 */
	public synchronized T remove() throws IOException
	{
		if (items.isEmpty())
		{
			try
			{
				// wait releases the lock so add can run meanwhile. A timeout or an early wakeup
				// only leads to the second emptiness check.
				wait(REMOVE_WAIT_MILLIS);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag; the call then returns null or an item as usual.
				Thread.currentThread().interrupt();
			}
			if (items.isEmpty())
			{
				return null;
			}
		}
		T item = items.removeFirst();
		if (items.isEmpty())
		{
			// Truncates the log to a bare header, so delete markers do not pile up once the queue
			// drains.
			rewrite();
		}
		else
		{
			// If this write throws, the item is already gone from the list but is still in the
			// file, so it comes back after a restart.
			write(new PersistentQueueDeleteMarker());
		}
		return item;
	}

	public synchronized boolean isEmpty()
	{
		return items.isEmpty();
	}

	public synchronized int size()
	{
		return items.size();
	}

	/** @return a copy of the queued items, oldest first */
	public synchronized List<T> getList()
	{
		return new ArrayList<T>(items);
	}

	@SuppressWarnings("unchecked")
	protected void replay() throws IOException
	{
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			while (true)
			{
				Object o = in.readObject();
				if (o instanceof PersistentQueueDeleteMarker)
				{
					// pollFirst ignores a marker with no item left, where removeFirst would throw.
					items.pollFirst();
				}
				else
				{
					items.addLast((T) o);
				}
			}
		}
		catch (EOFException e)
		{
			// End of the log, or a record cut short by a stop while it was written
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException("Queue file " + file + " holds an unknown class", e);
		}
		finally
		{
			in.close();
		}
		logger.info("Queue file " + file + " replayed: " + items.size() + " item(s) queued.");
	}

	/** Starts a new log that holds the queued items only. */
	protected void rewrite() throws IOException
	{
		if (out != null)
		{
			out.close();
		}
		// Opening without append truncates the file, and the new header starts a fresh log.
		out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		for (T item : items)
		{
			out.writeObject(item);
		}
		out.flush();
	}

	/**
	 * Called only from the constructor or from synchronized methods, so the lock is already held.
	 */
	protected void write(Serializable o) throws IOException
	{
		out.writeObject(o);
		// Each record stands alone: reset drops back-references to objects written earlier
		out.reset();
		out.flush();
	}
}
