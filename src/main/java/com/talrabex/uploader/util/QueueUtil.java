/*
 * Creates file-backed queues of MediaProcessorRunner items and takes items off them. Creation runs
 * inside one shared static lock; removal takes no lock here. Failures never propagate: a failed
 * creation is logged and yields null, and a failed removal prints its stack trace and yields null.
 */
package com.talrabex.uploader.util;

import com.talrabex.uploader.processor.MediaProcessorRunner;
import com.talrabex.uploader.processor.queue.PersistentQueue;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueUtil {
	
    protected static final Log logger = LogFactory.getLog(QueueUtil.class);
    
    protected static Object lock = new Object();
    
    /**
     * Creates a new queue object with configurable file path
     * @param queueFilePath path of the file backing the queue
     * @return PersistentQueue, or null if it could not be created
     */
    public static PersistentQueue<MediaProcessorRunner> createNewQueue(String queueFilePath){
    	// Creation is serialized on the lock that getLock exposes, so other code synchronizing on
    	// it cannot run alongside queue construction.
    	synchronized(QueueUtil.getLock()){
	        try{
	            return new PersistentQueue<MediaProcessorRunner>(queueFilePath);
	        } catch (Exception e){
	            logger.error("Error initializing queue: File Path: "  + queueFilePath, e);
	            // Any exception ends as null, so callers must check the result before use.
	            return null;
	        }
    	}
    }
    public static MediaProcessorRunner getItemFromQueue(PersistentQueue<MediaProcessorRunner> queue){
        MediaProcessorRunner r = null;
        try{
            // If remove throws IOException, r stays null and null is returned.
            r = queue.remove();
            if(r != null ){
             // size() is read after the removal, so it reports the items still left.
             logger.debug(" Removed [" + r.getFileName() + "] from queue. Current size of queue: " + queue.size() + " Thread: ["+  Thread.currentThread().getName() + "]");                          
            }
        } catch(IOException e){
            e.printStackTrace();
        }
        return r;        
    }	
    
    public static Object getLock(){
    	return lock;
    }

}
