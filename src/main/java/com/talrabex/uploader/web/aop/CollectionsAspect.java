package com.talrabex.uploader.web.aop;

import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.service.MediaProcessorService;
import com.lunaimaging.inscribe.domain.Collection;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * AspectJ advise which implements cross-cutting collection handling concerns.
 * This aspects sets current collections for current user execution.
 *
 */
@Aspect
public class CollectionsAspect implements Ordered {

    protected final Log logger = LogFactory.getLog(getClass());
    protected int order = 0;
    
    private MediaProcessorService mediaProcessorService = null;

    public CollectionsAspect() {
    }

    @Before("com.talrabex.uploader.web.aop.UploaderPointcutsAspect.inControlHandleLayer()")
    public void collectionContextHandle(JoinPoint jp) {
       // Acts only when the second argument is the request, matching the getBatch(Long,
       // HttpServletRequest) pointcut.
       if(jp.getArgs() != null
           && jp.getArgs().length >= 2
           && jp.getArgs()[1] instanceof HttpServletRequest) {

            HttpServletRequest request = (HttpServletRequest) jp.getArgs()[1];
            Subject currentUser = SecurityUtils.getSubject();
            // Anonymous users get no collection context.
            if(!currentUser.isAuthenticated())
            	return;

            List<com.lunaimaging.inscribe.domain.Collection> collectionList = mediaProcessorService.getCollectionList();
            List<String> collectionIdsInContext = new ArrayList<String>();

            // nothing to do unless the collection list has changed
            if(hasCollectionListChanged(request, collectionList)==false)
            	return;
            
            for (com.lunaimaging.inscribe.domain.Collection coll : collectionList) {
            	// Either create permission on media or on entities puts the collection into
            	// context.
            	if(currentUser.isPermitted("create:media:"+coll.getCollectionIdString()) 
            	|| currentUser.isPermitted("create:entity:"+coll.getCollectionIdString())) {
            		// Context stores getId() while change detection uses getCollectionIdString();
            		// the two lists are keyed differently.
            		collectionIdsInContext.add(coll.getId().toString());
            	}
            }
            // An empty permitted list leaves any earlier context in the session untouched.
            if(collectionIdsInContext.isEmpty() == false)
            	SessionManager.setCollectionIdsInContext(request, collectionIdsInContext);
       }
    }
    
    /**
     * this method checks if user's current collection list matches collection list in session
     * @param request
     * @param newCollectionList
     * @return true if user's current collection list does not match collection list in session
     */
	private boolean hasCollectionListChanged(HttpServletRequest request, List<Collection> newCollectionList) {
        List<String> currentCollectionIdList = SessionManager.getCurrentCollections(request);
        List<String> newCollectionIdList = new ArrayList<String>();
        for (com.lunaimaging.inscribe.domain.Collection c : newCollectionList) {
        	newCollectionIdList.add(c.getCollectionIdString());
        } 
        if (currentCollectionIdList != null && newCollectionIdList != null) {
        	//if different, update session collection 
        	java.util.Collection removedCollections = CollectionUtils.subtract(currentCollectionIdList, newCollectionIdList);
        	java.util.Collection addedCollections = CollectionUtils.subtract(newCollectionIdList, currentCollectionIdList);
        	if (removedCollections.size()>0 || addedCollections.size()>0) {
	            // Changing the session here means the next call sees no change unless the
	            // service's list moves again.
	            SessionManager.setCurrentCollections(request, newCollectionIdList);
	            return true;
        	}
        } else if(newCollectionIdList !=null) {
            SessionManager.setCurrentCollections(request, newCollectionIdList);
            return true;
        }
        return false;
	}

	/**
	 * This method returns the order of the aspect.
     * Zero means default, a negative number means a high priority, and a positive
     * number means a lower priority.
	 */
    public int getOrder() {
		return order;
	}

    /**
     * This method sets the order of the aspect.
     * Zero means default, a negative number means a high priority, and a positive
     * number means a lower priority.
     */
	public void setOrder(int order) {
		this.order = order;
	}
	
	@Autowired
	public void setMediaProcessorService(MediaProcessorService mediaProcessorService) {
		this.mediaProcessorService = mediaProcessorService;
	}	
    
}
