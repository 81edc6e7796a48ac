package com.talrabex.uploader.control;

import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.service.MediaProcessorService;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.security.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Serves the home page with the collections the current user may create media or entities in.
 */
@Controller
public class HomeController{

	private MediaProcessorService mediaProcessorService = null;
	private MessageSource messageSource;
	
	private final static Logger logger = LoggerFactory.getLogger(HomeController.class);

	 
	@RequestMapping(value="/collections.htm", method = RequestMethod.GET)
	public ModelAndView handleBatches(HttpServletRequest request){
		
		ModelAndView mv = new ModelAndView("home");
				
		List<Collection> collectionList = mediaProcessorService.getCollectionList();
		
		//Filter out collection list to determine which collections have "create:media" or "create:entity" permissions and store them in the session
		List<String> collectionIdsInContext = SessionManager.getCollectionIdsInContext(request);
		List<Collection> collectionsInContext = null;
		
		// The permission filter runs only when the session holds no ids yet and there are
		// collections to check; otherwise the session ids are mapped back onto the current
		// collection list.
		if (collectionIdsInContext == null && collectionList != null && !collectionList.isEmpty()) {
			//Construct a list of allowed collections for this user and store them in the session
			collectionIdsInContext = new ArrayList<String>();
			collectionsInContext = new ArrayList<Collection>();
			Subject subject = SecurityUtils.getSubject();
			
			//Keep collections with create media or create entity permission
			for (Collection coll : collectionList) {
				// Either permission is enough, and each check is scoped to one collection, as
				// "create:media:" followed by its id string.
				if (subject.isPermitted("create:media:"+coll.getCollectionIdString()) || subject.isPermitted("create:entity:"+coll.getCollectionIdString())) {
					collectionIdsInContext.add(coll.getId().toString());
					collectionsInContext.add(coll);
				}
			}
			
			//Add list to the session only if it has a value
			if (!collectionsInContext.isEmpty()) {
				// An empty result is not stored, so a user with no permitted collection is
				// filtered again on every request.
				SessionManager.setCollectionIdsInContext(request, collectionIdsInContext);
			}
		}
		else {
			//Pull from session
			collectionsInContext = SessionManager.getCollectionsInContext(request, collectionList);
		}
		
		Subject subject = SecurityUtils.getSubject();
		
		if (collectionIdsInContext != null && !collectionIdsInContext.isEmpty()) {
			// A collection exists, so we should be able to upload.  Proceed as normal.
			mv.addObject("collectionList", collectionsInContext);
			mv.addObject("collection", collectionsInContext.get(0));
			// The first permitted collection becomes the collection in context on every visit to
			// this page, replacing any earlier choice.
			SessionManager.setCollectionInContext(request, collectionsInContext.get(0).getCollectionIdString());
			SessionManager.setThisCollection(request, collectionsInContext.get(0));	
		}
		else {
			// No Collections exist.  Check if user is permitted to upload to this instance of the Uploader
			if (!subject.isPermitted(PermissionManager.getLunaUploader())) {
				//User does not have permission
				mv.addObject("error", messageSource.getMessage("batch.error.no.permission.to.upload", null, Locale.US));
			}
			else {
				//No collection, so provide a redirect URL to the server root
				mv.addObject("error", messageSource.getMessage("batch.error.no.permission.to.collection", null, Locale.US));	
				// The root URL always uses http and leaves out the port only when it is 80.
				mv.addObject("redirectUrl","http://"+request.getServerName()+(request.getServerPort() == 80 ? "" : ":"+request.getServerPort()));
			}
		}
		
		return mv;
	}
	
	@Autowired
	public void setMediaProcessorService(MediaProcessorService mediaProcessorService) {
		this.mediaProcessorService = mediaProcessorService;
	}
	
	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	
}
