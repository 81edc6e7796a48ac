package com.talrabex.uploader.processor;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.uploader.processor.queue.PersistentQueue;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.util.QueueUtil;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.insight.core.domain.cache.LRUCache;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;
import com.lunaimaging.util.lasdocbuilder.processors.PDFProcessor;
import com.lunaimaging.util.lasdocbuilder.processors.VideoProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Observes both the worker threads and each queued runner, and stores every status they report in
 * an LRU cache keyed by batch id and file name.
 */
public class MediaProcessorRunnerManager implements Observer
{
	// Initialize the logger
	protected final Log logger = LogFactory.getLog(getClass());

	/** The path to the uploader queue file. **/
	protected String queueFileDir = null;

	/** The filename of the uploader queue (times in queue will also be persisted). **/
	protected String queueFileName = "itemQueue";

	/** The full path to the uploader work directory (where the queue file resides). **/
	protected String baseMediaDir = null;

	/** the thread pool instance **/
	private ExecutorService threadPool = null;

	/** number of thread assigned to the thread pool **/
	private int totalProcessorThreads = 1;

	private int taskRunningCounter = 0;

	/** the item queue object **/
	protected PersistentQueue<MediaProcessorRunner> queue;

	// The maximum number of status entries we'll cache.
	// After this is reached, the oldest status entries in the cache will start to be purged.
	protected int cacheMaxSize = 5000;


	// Cache to hold the status of media items that have been received.
	// The map is keyed as follows {batchId}:{filename}
	protected LRUCache statusCache = new LRUCache();

	/**
	 *  Interface to the batch editor service
	 */
	private MediaBatchService mediaBatchService = null;

	/*
	 * Delimiter used to create the key for the status cache
	 */
	public static final String SEP = ":";

	public MediaProcessorRunnerManager()
	{

	}

	/** Creates a status cache object. **/
	public void initializeStatusCache()
	{
		logger.debug("Creating status cache");
		this.statusCache = new LRUCache(cacheMaxSize);
	}	
	
	/** Initializes the queue for use the thread pool **/
	public void initialize()
	{
		// The cache is rebuilt here with cacheMaxSize, so setCacheMaxSize only takes effect if it
		// is called before this method.
		initializeStatusCache();

		// Recreate the work queue
		queue = QueueUtil.createNewQueue(queueFileDir + "/" + queueFileName);
		
		// If the queue can't be recreated, delete the file and start over
		if (queue == null) {
			// The file is deleted and the queue recreated only if the file exists; if it does not,
			// the queue stays null and the isEmpty call below throws.
			logger.info("Recreating the queue file.");
			File f = new File(queueFileDir + "/" + queueFileName);
			if (f.exists()) {
				f.delete();
				queue = QueueUtil.createNewQueue(queueFileDir + "/" + queueFileName);
			}
		}

		// If the queue is empty, we want to clean out the base media folder and start over
		// We do this because the uploader shouldn't be reading new items into the base directory without
		// those items being in the queue.  We delete all files that aren't "Data" or the queue file
		// so we can start over.
		if (queue.isEmpty()) {
			// This runs only when the queue is empty, so no queued item can lose its file.
			// listFiles returns null when the directory is missing or unreadable, and that case is
			// skipped.
			File[] subDir = new File(this.baseMediaDir).listFiles();
			// "Data" and the queue file are left untouched
			List<String> dirToSkip = Arrays.asList("Data", queueFileName);

			if (subDir != null) {
				for (int i = 0; i < subDir.length; i++) {
					if (!dirToSkip.contains(subDir[i].getName())) {
						if (subDir[i].isDirectory()) {
							try {
								// Subdirectories are emptied but kept, so the folder layout
								// survives the cleanup.
								FileUtils.cleanDirectory(subDir[i]);
							} catch (IOException e) {
								logger.error("Unable to clean directory: " + subDir[i], e);
							}
						} else {
							subDir[i].delete();
						}
					}
				}
			}
		}
		
		logger.debug("Queue size before start(): " + queue.size() + " Thread: [" + Thread.currentThread().getName() + "]");
		logger.debug("Active count before: " + Thread.activeCount() + " Thread: [" + Thread.currentThread().getName() + "]");

		// start up the thread pool
		threadPool = Executors.newFixedThreadPool(totalProcessorThreads + 1);
		for (int i = 0; i < totalProcessorThreads; i++)
		{
		    // pass the work q to the thread so that it can poll it
		    MediaProcessorThread t = new MediaProcessorThread(queue);
		    t.addObserver(this);

		    // hand the thread to the pool
		    threadPool.execute(t);
		}
		logger.debug("Active count after: " + Thread.activeCount() + " Thread: [" + Thread.currentThread().getName() + "]");
	}

	public void addItemToQueue(MediaProcessorRunner r) throws IOException, InterruptedException
	{
		if (r != null)
		{
			// The secondary runner is built before anything is queued, because it may replace the
			// batch element with the extracted image. The original runner is queued first, then
			// the secondary one.
			MediaProcessorRunner secondaryProc = createSecondaryProcess(r);

			r.addObserver(this);
			queue.add(r);
			if (secondaryProc != null)
			{
				secondaryProc.addObserver(this);
				queue.add(secondaryProc);
			}
		}
	}

	/**
	 * @return a list with the file name and batch id of each item in the queue.
	 */
	public List<Map<String,String>> getItemsInQueue()
	{
		List<Map<String, String>> toReturn = new ArrayList<Map<String, String>>();
		// Works on an array snapshot of the queue, so the loop sees a fixed list while workers
		// keep taking items.
		Object[] arr = queue.getList().toArray();
		for(int i = 0; i < arr.length; i++){
			Map<String, String> map = new HashMap<String, String>();
			map.put("fileName", ((MediaProcessorRunner)arr[i]).getFileName());
			map.put("batchId", ((MediaProcessorRunner)arr[i]).getBatchId());
			
			toReturn.add(map);
		}
		return toReturn;
	}	

	/** This method will be called when we get a callback from a MediaProcessorThread
	 *  to report its status while processing an item in the queue.
	 */
	@Override
	public void update(Observable observable, Object arg)
	{
		// Only map payloads carry status. Missing keys arrive as null, and addStatus ignores
		// entries with no file name or no record.
		if (arg != null && arg instanceof HashMap)
		{
			HashMap<String,Object> m = (HashMap<String, Object>) arg;

			// Add the processing status to the cache
			addStatus((String)m.get("batchId"),
					  (String)m.get("filename"),
					  (InscribeMediaRecord) m.get("record"));

		}
	}

	/**
	 * Returns the InscribeMediaRecord associated with the file.
	 *
	 * @param batchId		The batch identifier the file may be part of.
	 * @param filename		The name of the file.
	 * @return 				The media record associated with the file if found, otherwise <b>null</b>
	 */
	public InscribeMediaRecord getStatus(String batchId, String filename)
	{
		if (filename==null || filename.isEmpty())
		{
			return null;
		}
		else
		{
			// A null batch id still forms a key, such as "null:a.jpg", so it matches entries
			// stored under a null batch id.
			return (InscribeMediaRecord)statusCache.get(batchId + SEP + filename);
		}
	}
	
	/**
	 * Returns a list of InscribeMediaRecords associated with a list of files.
	 *
	 * @param batchId		The batch identifier the file may be part of.
	 * @param filenames		The list of filenames (does not include the path).
	 * @return 				A list of media records if found, otherwise <b>null</b>
	 */
	public List<InscribeMediaRecord> getStatus(String batchId, List<String> filenames)
	{
		// Returns null for a null or empty list, but an empty list when none of the files has a
		// status. Files with no status are left out, so the result can be shorter than the input.
		if (filenames==null || filenames.size()==0)
		{
			return null;
		} 
		else
		{
			List<InscribeMediaRecord> toReturn = new ArrayList<>();
			for (String fn : filenames)
			{
				InscribeMediaRecord imr = getStatus(batchId, fn);
				if (imr != null)
				{
					toReturn.add(imr);
				}
			}
			return toReturn;
		}
	}

	/**
	 * Adds the status returned from the media reader.
	 *
	 * @param batchId			An inscribe batch id
	 * @param filename			A filename (not path)
	 * @param imr				A media record
	 * @return					<b>true</b> if successful
	 */
	public boolean addStatus(String batchId, String filename, InscribeMediaRecord imr)
	{
		if (filename==null || filename.isEmpty() || imr == null)
		{
			return false;
		}
		else
		{
			statusCache.put(batchId + SEP + filename, imr);
			return true;
		}
	}

	/**
	 * Removes the status entry for this file (used when user decides to remove the batch element
	 * before transfer completes).
	 *
	 * @param batchId   Batch id of status to remove.
	 * @param filename  Filename of status to remove.
	 */
	public void removeStatus(String batchId, String filename)
	{
		statusCache.remove(batchId + SEP + filename);
	}	

	/**
	 * Creates a secondary runner for the queued file if needed: for a PDF an image of the first page,
	 * for a video an extracted frame. The batch element is updated to the new file.
	 *
	 * @return the secondary runner, or <b>null</b> if none is needed or it could not be created
	 */
	private MediaProcessorRunner createSecondaryProcess(MediaProcessorRunner r)
	{
		MediaProcessorRunner proc = null;

		// No secondary processing when the runner already has a source media id
		if (r.srcMediaId != null)
		{
			return proc;
		}

		File f = r.getFileInQueue();

		MediaFileMetadata metadata = new MediaFileMetadata(f.getPath());
		// Metadata is read for every file, though it is used only to detect video when the file is
		// not a PDF.
		metadata.getMetadata();

		// Get the page one image and have it replace the PDF in the batch
		if (FilenameUtils.isExtension(f.getName().toLowerCase(), "pdf"))
		{
			proc = new MediaProcessorRunner(r);			
			File parentDir = f.getParentFile();
			
			try
			{			
				// Create an image of the first page to replace the PDF in the batch
				if (PDFProcessor.extractPage(f, 0, parentDir))
				{
					// Update the proc runner (previous details were copied above)
					String pdfPageFilename = FilenameUtils.getBaseName(f.getName()) + ".jpg"; 
					proc.setFileName(pdfPageFilename);
					proc.setFileInQueue(new File(parentDir, pdfPageFilename));
					proc.setMappingRecordId(null); 	// Don't add this image as part of the original PDF record mapping
					proc.setAutoLinkField(null);	// Next two lines to ensure the original PDF does not get a reference to this image (only one page)
					proc.setReferenceImageOption(MediaProcessorRunner.REFERENCE_IMAGE_OPTION_MISC_IN_BATCH);
					
					// Update the batch
					MediaBatchElement thisBatchElement = new MediaBatchElement(parentDir.getAbsolutePath() + File.separator + pdfPageFilename, pdfPageFilename);
					mediaBatchService.updateBatchElement(proc.getBatchId(), proc.getCollectionId(), thisBatchElement, proc.getUsername());
				}	
				else
				{
					proc = null;
				}
			
			}
			catch (Exception e)
			{
				logger.error("Extraction of pdf image failed", e);
				proc=null;
			}
		
		}
		else if (metadata.getMediaType() == ImageFile.MEDIA_TYPE_VIDEO) // video
		{
			proc = new MediaProcessorRunner(r);
			File parentDir = f.getParentFile();
			boolean isFrameExtracted = false;
			// Tries frames 0 through 9 and stops at the first one that extracts without an
			// exception; if all ten fail, no secondary runner is made.
			for (int i = 0; i < 10; i++)
			{
				try
				{
					// Try the first ten frames until one can be extracted
					VideoProcessor.extractFrame(f, i, "bmp");
					isFrameExtracted = true;
					break;
				} catch (Exception e)
				{
					logger.error("Could not extract frame number: " + i + " from File: " + f.getName(), e);
				}
			}

			if (isFrameExtracted)
			{
				// Update the proc runner (previous details were copied above)
				String frameFilename = FilenameUtils.getBaseName(f.getName()) + ".bmp";
				proc.setFileName(frameFilename);
				proc.setFileInQueue(new File(parentDir, frameFilename));

				// Update the batch
				MediaBatchElement thisBatchElement = new MediaBatchElement(parentDir.getAbsolutePath() + File.separator + frameFilename, frameFilename);
				mediaBatchService.updateBatchElement(proc.getBatchId(), proc.getCollectionId(), thisBatchElement, proc.getUsername());
			}
			else
			{
				proc = null;
			}
			
		}

		return proc;
	}
	
	public String getQueueFileDir()
	{
		return queueFileDir;
	}

	public void setQueueFileDir(String queueFileDir)
	{
		this.queueFileDir = queueFileDir;
	}

	/** Returns the number of items in the queue. */
	public int getItemCountInQueue()
	{
		// Returns 0 for an empty queue without asking for its size.
		if (queue.isEmpty())
		{
			return 0;
		}
		else
		{
			return queue.size();
		}
	}
	
	public void setCacheMaxSize(int cacheMaxSize)
	{
		this.cacheMaxSize = cacheMaxSize;
	}

	public void setTotalProcessorThreads(int totalProcessorThreads)
	{
		this.totalProcessorThreads = totalProcessorThreads;
	}

	public String getBaseMediaDir()
	{
		return baseMediaDir;
	}

	public void setBaseMediaDir(String baseMediaDir)
	{
		this.baseMediaDir = baseMediaDir;
	}
	
	/** Used by Spring to set the MediaBatchService object. */
	@Autowired
	public void setMediaBatchService(MediaBatchService mediaBatchService)
	{
		this.mediaBatchService = mediaBatchService;
	}	
	
}
