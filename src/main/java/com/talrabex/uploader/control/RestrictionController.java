/*
 * Serves a page for viewing a media batch's restriction settings, accepts those settings as JSON,
 * and reports the server's current time of day. Both page handlers take the collection from the
 * session and redirect to the collections page when none is set. The time endpoint and the POST
 * handler use the same "h:mm a" pattern, so a value shown from get-server-time can be posted back
 * as runAt. The services are injected by Spring through the setters.
 */
package com.talrabex.uploader.control;

import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.service.MediaProcessorService;
import com.talrabex.uploader.util.MediaBatchUtil;
import com.lunaimaging.inscribe.domain.BatchRestrictionOptions;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.MediaBatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class RestrictionController implements MessageSourceAware {
    private MessageSource messageSource;
    private MediaBatchService mediaBatchService = null;
    private MediaProcessorService mediaProcessorService = null;
    
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Returns a one-entry map that Spring writes as the response body, e.g. 14:05 server time
     * gives {"serverTime": "2:05 PM"}; the date part is dropped.
     */
    @RequestMapping(value="/batch/restriction/get-server-time", method=RequestMethod.GET)
    @ResponseBody
    public Map<String, String> getServerTime() {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("h:mm a");
        String formattedDateTime = now.format(formatter);
        Map<String, String> response = new HashMap<String, String>();
        response.put("serverTime", formattedDateTime);
        return response;
    }

    
    /**
     * Builds the restrictions view for one batch, together with the collection's batch list and
     * the session's collection list for navigation.
     */
    @RequestMapping(value="/batch/restriction/{Id}", method=RequestMethod.GET)
    public ModelAndView getRestriction(@PathVariable("Id") Long batchId, HttpServletRequest request) {
        ModelAndView mv = new ModelAndView("restrictions");
        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();
        
        // No collection in the session means no scope for the lookups below, so the user is sent
        // to pick one first.
        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null)
            return new ModelAndView("redirect:/collections.htm");
        
        // The batch is fetched by its id as a string, scoped to the collection and the Shiro
        // principal, while the restriction options are fetched by the numeric id.
        MediaBatch batch = mediaBatchService.getMediaBatchById(batchId.toString(), collectionId, (String)username);
        BatchRestrictionOptions opt = mediaBatchService.getRestriction(batchId);
        
        List<MediaBatch> batches = null;
        batches = mediaBatchService.getMediaBatches(collectionId, (String)username);
        // A null batch list is passed to the view as null rather than sorted.
        if (batches != null)
            batches = MediaBatchUtil.sortDesc(batches);

        List<Collection> collections = SessionManager.getCollectionsInContext(request,mediaProcessorService.getCollectionList());
        mv.addObject("batchList", batches);
        mv.addObject("collectionList", collections);
        mv.addObject("collectionId", collectionId);
        mv.addObject("restrictionOptions", opt);
        
        mv.addObject("batchId", batchId);
        mv.addObject("thisBatch", batch);
        mv.addObject("isRestriction", true);

        mv.addObject("collectionId", SessionManager.getCollectionInContext(request));
        
        return mv;
    }

    /**
     * Reads filter, permittedUserList, restrictionType and runAt from the JSON body, stores them
     * through the batch service, then redirects to the GET page for the same batch.
     */
    @RequestMapping(value="/batch/restriction/{Id}", method=RequestMethod.POST, consumes="application/json", produces="application/json" )
    public ModelAndView updateRestriction(@PathVariable("Id") Long batchId, @RequestBody Map<String, Object> postParam, HttpServletRequest request) {
        ModelAndView mv = new ModelAndView("restrictions");
        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();
        
        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null)
            return new ModelAndView("redirect:/collections.htm");

        
        String filter = (String) postParam.get("filter");
        List<String> permittedUserList = (List<String>)postParam.get("permittedUserList");
        // restrictionType must arrive as a JSON string such as "2"; a JSON number fails the String
        // cast, and a missing value throws NumberFormatException.
        int restrictionType = Integer.valueOf((String) postParam.get("restrictionType"));
        // A missing runAt becomes the text "null", which then fails to parse.
        String runAtStr = String.valueOf(postParam.get("runAt"));
        
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("h:mm a");
        // Only a time of day is accepted, e.g. "9:30 PM" becomes today at 21:30 on the server's
        // clock; the AM/PM marker is read in the default locale, and other text throws
        // DateTimeParseException.
        LocalTime localTime = LocalTime.parse(runAtStr, formatter);
        LocalDateTime runAt = LocalDateTime.of(LocalDate.now(), localTime);
        
        mediaBatchService.updateRestriction(batchId, filter, permittedUserList, restrictionType, runAt);
        return new ModelAndView("redirect:/batch/restriction/" + batchId);
    }

    @Autowired
    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Autowired
    public void setMediaBatchService(MediaBatchService mediaBatchService) {
        this.mediaBatchService = mediaBatchService;
    }

    @Autowired
    public void setMediaProcessorService(MediaProcessorService mediaProcessorService) {
        this.mediaProcessorService = mediaProcessorService;
    }
    
}
