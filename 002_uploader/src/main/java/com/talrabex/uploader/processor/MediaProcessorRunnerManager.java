package com.talrabex.uploader.processor;

import com.talrabex.insight.client.media.MediaFileMetadata;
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
 * Receives status maps from MediaProcessorThread and MediaProcessorRunner instances and stores
 * each record in an LRU cache keyed as batchId + SEP + filename.
 */
public class MediaProcessorRunnerManager implements Observer {
	protected PersistentQueue<MediaProcessorRunner> queue;
	protected final Log logger = LogFactory.getLog(getClass());

	protected String queueFileDir = null;
	protected String queueFileName = "itemQueue";
	protected String baseMediaDir = null;
	
	private ExecutorService threadPool = null;
	private int totalProcessorThreads = 1;
	private int taskRunningCounter = 0;

	protected int cacheMaxSize = 5000;
	/**
	 * Replaced by a size-bounded cache in initialize(), so setCacheMaxSize only takes effect if it
	 * is called before initialize().
	 */
	protected LRUCache statusCache = new LRUCache();

	private MediaBatchService mediaBatchService = null;

	public static final String SEP = ":";

	public MediaProcessorRunnerManager() {

	}

	public void initializeStatusCache() {
		logger.debug("Creating status cache");
		statusCache = new LRUCache(cacheMaxSize);
	}

	/**
	 * Order matters: the status cache and the queue must exist before worker threads start, and
	 * media files are removed only when the persisted queue holds no pending work.
	 */
	public void initialize() {
			initializeStatusCache();

			// This is the persisted queue.
			queue = QueueUtil.createNewQueue(queueFileDir + "/" + queueFileName);

			// A null queue means the queue file could not be loaded. The file is deleted and the
			// queue is created once more. If the file did not exist, or the second attempt also
			// returns null, queue stays null and the isEmpty() call below throws.
			if (queue == null) {
				logger.info("Recreating the queue file.");
				File f = new File(queueFileDir + "/" + queueFileName);
				if (f.exists()) {
					f.delete();

					// If queue is null again, we will have to exit the app and
					// resolve the error manually.
					queue = QueueUtil.createNewQueue(queueFileDir + "/" + queueFileName);
				}
			}

				// If the queue is empty, clean up the media dir.
				if (queue.isEmpty()) {
					// listFiles() returns null when baseMediaDir is missing or is not a directory,
					// so nothing is cleaned in that case.
					File[] subDir = new File(baseMediaDir).listFiles();
					// "Data" and the queue file are kept. Every other subdirectory is emptied but
					// not removed, and every other plain file is deleted.
					List<String> dirToSkip = Arrays.asList("Data", queueFileName);
					if(subDir != null) {
						for (int i = 0; i < subDir.length; i++) {
							if (!dirToSkip.contains(subDir[i].getName())) {							
								if (subDir[i].isDirectory()) {
									try {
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

			// One slot more than the number of consumers. Only totalProcessorThreads tasks are
			// submitted here, so the extra slot stays free for other work.
			threadPool = Executors.newFixedThreadPool(totalProcessorThreads + 1);
			for (int i=0; i< totalProcessorThreads; i++) {
				MediaProcessorThread t = new MediaProcessorThread(queue);
				t.addObserver(this);
				threadPool.execute(t);
			}
			logger.debug("Active count after: " + Thread.activeCount() + " Thread: [" + Thread.currentThread().getName() + "]");

	}

	/**
	 * @desc Add an item to the queue, followed by its secondary process (e.g. extracted PDF page or video frame) if one is created.
	 */
	public void addItemToQueue(MediaProcessorRunner r) throws IOException, InterruptedException {
		if (r != null) {
			// The secondary runner is built before the primary is queued, so the extracted image
			// already exists on disk when the primary runner is enqueued. The primary is always
			// enqueued ahead of it.
			MediaProcessorRunner secondaryProc = createSecondaryProcess(r);
			// Attach this to status manager.
			r.addObserver(this);
			queue.add(r);
			if (secondaryProc != null) {
				secondaryProc.addObserver(this);
				queue.add(secondaryProc);
			}
		}
	}
	
	public List<Map<String, String>> getItemsInQueue() {
		List<Map<String, String>> toReturn = new ArrayList<Map<String, String>>();
		// Snapshot of the queue contents, so later changes to the queue do not affect the returned
		// list.
		Object[] arr = queue.getList().toArray();
		for (int i=0; i< arr.length; i++) {
			Map<String,String> map = new HashMap<String,String>();
			
			map.put("fileName", ((MediaProcessorRunner)arr[i]).getFileName());
			map.put("batchId", ((MediaProcessorRunner)arr[i]).getBatchId());
			
			toReturn.add(map);
			
		}
		return toReturn;
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		// Only HashMap payloads are handled. The map key "filename" is all lowercase, unlike the
		// "fileName" key used in getItemsInQueue.
		if (arg1 != null && arg1 instanceof HashMap) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> m = (HashMap<String, Object>) arg1;
			addStatus((String) m.get("batchId"), (String) m.get("filename"), (InscribeMediaRecord) m.get("record"));
		}
	}

	/**
	 * Returns null for a null or empty filename, or when the entry is absent or was evicted from
	 * the LRU cache.
	 */
	public InscribeMediaRecord getStatus(String batchId, String filename) {
		if(filename == null || filename.isEmpty()) {
			return null;
		}
		return (InscribeMediaRecord) statusCache.get(batchId + SEP + filename);
	}
	
	/**
	 * Returns null for a null or empty list. Otherwise returns only the records that were found,
	 * so the result can be shorter than the input and positions do not line up with filenames.
	 */
	public List<InscribeMediaRecord> getStatus(String batchId, List<String> filenames) {
		if(filenames == null || filenames.size() == 0 ) {
			return null;
		}
		List<InscribeMediaRecord> toReturn = new ArrayList<InscribeMediaRecord>();
		for (String fn : filenames) {
			InscribeMediaRecord imr = getStatus(batchId, fn);
			if(imr != null) {
				toReturn.add(imr);				
			}
		}
		return toReturn;
		
	}

	/**
	 * A null batchId still forms the key "null:filename". A second put with the same key
	 * overwrites the earlier record.
	 */
	public boolean addStatus(String batchId, String filename, InscribeMediaRecord imr) {
		if(filename == null || filename.isEmpty() || imr == null) {
			return false;
		}
		statusCache.put(batchId + SEP + filename, imr);
		return true;
	}

	public void removeStatus(String batchId, String filename) {
		statusCache.remove(batchId + SEP + filename);
	}
	

	/**
	 * @desc Creates a secondary process for PDFs (first page image) and videos (first frame image).
	 * @param r the primary runner
	 * @return the secondary runner, or null if none is needed or extraction failed
	 */
	private MediaProcessorRunner createSecondaryProcess(MediaProcessorRunner r) {
		// Lets check for the media type of the file and decide if it needs further work.
		MediaProcessorRunner proc = null;

		// Runners that already carry a srcMediaId get no secondary image.
		if (r.srcMediaId != null) {
			return proc;
		}
		// Should have already been created and validation happened before this point
		File f = r.getFileInQueue();
		MediaFileMetadata metadata = new MediaFileMetadata(f.getPath());
		metadata.getMetadata();

		// The extension check is case-insensitive because the name is lowercased first. For
		// example, "Report.PDF" yields "Report.jpg", written next to the source file.
		if (FilenameUtils.isExtension(f.getName().toLowerCase(), "pdf")) {
			proc = new MediaProcessorRunner(r);
			File parentDir = f.getParentFile();
			try {
				// Page index 0 is the first page. A false return or any exception discards the
				// secondary runner.
				if (PDFProcessor.extractPage(f, 0, parentDir)) {// temp write to source folder
					String pdfPageFilename = FilenameUtils.getBaseName(f.getName()) + ".jpg";
					
					proc.setFileName(pdfPageFilename);
					proc.setFileInQueue(new File(parentDir, pdfPageFilename));
					proc.setMappingRecordId(null);
					proc.setAutoLinkField(null);
					// The page image is marked with reference image option 1. Its mapping record
					// and auto-link field are cleared so it does not take the PDF's record
					// linkage.
					proc.setReferenceImageOption(1);
					
					// Also update the batch to include the second image.
					MediaBatchElement thisBatchElement = new MediaBatchElement(parentDir.getAbsolutePath() + SEP + pdfPageFilename, pdfPageFilename);
													
					this.mediaBatchService.updateBatchElement(proc.getBatchId(), proc.getCollectionId(), thisBatchElement, proc.getUsername());

				} else {
					proc = null;
				}
			} catch (Exception e) {
				logger.error("Extraction of pdf image failed", e);
				proc = null;
			}
		} 
		else if (metadata.getMediaType() == 3) {
			proc = new MediaProcessorRunner(r);
			File parentDir = f.getParentFile();
			boolean isFrameExtracted = false;
			// TODO Provide the frame number as needed.
			int startFrame = 0;
			
			try {
				VideoProcessor.extractFrame(f, startFrame, "bmp");
				isFrameExtracted = true;
			}
			catch (Exception e) {
				logger.error("Could not extract frame number: " + startFrame + " from File: " + f.getName(), e);
			}
			if (isFrameExtracted) {
				String frameFilename = FilenameUtils.getBaseName(f.getName()) + ".bmp"; 
				
				proc.setFileName(frameFilename);
				proc.setFileInQueue(new File(parentDir, frameFilename));

				MediaBatchElement thisBatchElement = new MediaBatchElement(parentDir.getAbsolutePath() + SEP + frameFilename, frameFilename);			
				this.mediaBatchService.updateBatchElement(proc.getBatchId(), proc.getCollectionId(), thisBatchElement, proc.getUsername());
			}
			else {
				proc = null;
			}
		}
		return proc;
	}

	// Getter/Setters

	public String getQueueFileDir() {
		return queueFileDir;
	}

	public void setQueueFileDir(String queueFileDir) {
		this.queueFileDir = queueFileDir;
	}

	/**
	 * Returns 0 for an empty queue, otherwise the queue size. This throws if called before
	 * initialize() has created the queue.
	 */
	public int getItemCountInQueue() {
		if (queue.isEmpty())
			return 0;
		else
			return queue.size();
	}

	public void setCacheMaxSize(int cacheMaxSize) {
		this.cacheMaxSize = cacheMaxSize;
	}

	public void setTotalProcessorThreads(int totalProcessorThreads) {
		this.totalProcessorThreads = totalProcessorThreads;
	}

	public String getBaseMediaDir() {
		return baseMediaDir;
	}

	public void setBaseMediaDir(String baseMediaDir) {
		this.baseMediaDir = baseMediaDir;
	}

	@Autowired
	public void setMediaBatchService(MediaBatchService mediaBatchService) {
		this.mediaBatchService = mediaBatchService;
	}

}
