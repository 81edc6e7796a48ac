/*
 * Serves the authority pages of a collection, working from session state kept by SessionManager:
 * the collection in context, the current authority name, the batch in context and a display-field
 * list per authority. Most handlers first check that a collection is in context and, for batch
 * pages, that the current authority is listed for that collection, redirecting to the collections
 * page when a check fails. Opening an authority stores its name in the session and redirects to
 * the user's highest-numbered batch, or to batch creation when there is none. The batch page
 * gathers records, fields, batch lists and queue size into the "authorities" view. Delete handlers
 * need a Shiro permission and answer with a 405 JSON body while records are still linked. Other
 * handlers rename batches, save display fields and stream a CSV header template.
 */
package com.talrabex.uploader.control;

import com.talrabex.uploader.ParameterManager;
import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.processor.MediaProcessorRunnerManager;
import com.talrabex.uploader.service.AuthorityBatchService;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.service.MediaProcessorService;
import com.talrabex.uploader.servlet.view.JsonView;
import com.talrabex.uploader.util.MediaBatchUtil;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriUtils;

@Controller
public class AuthorityController {
    private AuthorityBatchService authorityBatchService = null;
    private MediaProcessorService mediaProcessorService = null;
    private MediaBatchService mediaBatchService = null;
    private MediaProcessorRunnerManager mediaProcessorRunnerManager = null;
    
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    /**
     * Limits how many fields getAuthorityBatch picks as default columns when the session holds no
     * usable selection.
     */
    private static final int MAX_NUM_DISPLAY_FIELDS = 4;
    
    // set the current authority entity to revealed by url /authority/{name},
    // send redirect to the last batch or create a new batch
    @RequestMapping(value = "/authority/{authorityName}", method = RequestMethod.GET)
    public ModelAndView getAuthority(HttpServletRequest request,
            @PathVariable("authorityName") String authorityName) {

        // Every later lookup is keyed by the collection id in the session, so the user must pick a
        // collection first.
        if( !validateCollectionInContext(request) ){
            return new ModelAndView("redirect:/collections.htm");
        }
        
        try {
            // The path variable arrives URL-encoded, so "Place%20Names" becomes "Place Names"
            // before it is stored and used for lookups. If decoding throws, the raw value is kept
            // and the stack trace is printed.
            authorityName = UriUtils.decode(authorityName, "UTF-8");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        SessionManager.setCurrentAuthority(request, authorityName);
        
        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();
        String collectionId = SessionManager.getCollectionInContext(request);
        // Only a null list leads to creation. An empty list skips the loop below, leaving max at
        // -1, so the redirect goes to batch -1.
        List<MediaBatch> authorityBatches = authorityBatchService
                .getAuthorityBatches(collectionId, authorityName, (String) username);

        // no batch for this authority entity set, create a new one
        if (authorityBatches == null) {
            // createBatch reads the authority from the session, which was set above, rather than
            // from this query parameter.
            return new ModelAndView("redirect:/authority/batch/create?authorityName="+authorityName);
        }
        // -1 marks "nothing seen yet", so the first batch always sets max. After that, only larger
        // ids replace it. For ids 3, 7, 5: max becomes 3, then 7, and 5 is skipped.
        long max = -1;
        for (MediaBatch mb : authorityBatches) {
            if( max != -1 ) {
                if( mb.getBatchId() <= max ){
                    continue;
                }
            }
            max = mb.getBatchId();
        }
        
        try {
            authorityName = UriUtils.encodeFragment(authorityName, "UTF-8");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return new ModelAndView("redirect:/authority/batch/"+max);
    }
    
    /**
     * Clears the current authority so the user leaves authority mode, then returns to the
     * collection page.
     */
    @RequestMapping(value = "/authority", method = RequestMethod.POST)
    public ModelAndView closeAuthority(HttpServletRequest request) {
        
        if( !validateCollectionInContext(request) ){
            return new ModelAndView("redirect:/collections.htm");
        }
        String collectionId = SessionManager.getCollectionInContext(request);
        SessionManager.setCurrentAuthority(request, null);
        
        
        return new ModelAndView("redirect:/collection/" + collectionId);
    }
    
    @RequestMapping(value = "/authority/batch/{batchId}", method = RequestMethod.GET)
    public ModelAndView getAuthorityBatch(HttpServletRequest request, @PathVariable("batchId") String batchId) {

        // Both checks must pass. The authority must be in the session and must be a key of the
        // collection's authority list.
        if( !validateAuthority(request) || !validateCollectionInContext(request) ) {
            // redirect to collections if cannot get the authority by the name
            return new ModelAndView("redirect:/collections.htm");
        }
        // Long.valueOf throws NumberFormatException for a non-numeric id before any lookup runs.
        // The id is kept in the session for later requests.
        SessionManager.setBatchInContext(request, Long.valueOf(batchId));
        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();
        String collectionId = SessionManager.getCollectionInContext(request);
        String authorityName = SessionManager.getCurrentAuthority(request);
        
        // The stored selection is a comma-separated list of field keys for this authority.
        String selectedFieldString = SessionManager.getAuthorityDisplayFields(request, authorityName);
        Map<String, String> displayFieldsMap = new LinkedHashMap<String, String>();
        List<String> displayFields = new ArrayList<String>();
        
        //Find all records in the authority
        List<InscribeMediaRecord> authorityRecords = authorityBatchService.getAuthoritiesByName(collectionId, batchId,
                authorityName, SessionManager.getAuthorityDisplayFields(request,  authorityName));
        
        //Find all of the fields in the authority
        LinkedHashMap<String, String> authorityFields = authorityBatchService.getFieldsByAuthorityName(collectionId, authorityName);
        
        // Counts as unset when null, blank, or four "null" entries, which is what a saved list
        // with all four slots empty looks like.
        if( selectedFieldString == null || StringUtils.isBlank(selectedFieldString)
        			|| StringUtils.equals(selectedFieldString, "null,null,null,null")) {
        	
        	int count = 0;
        	selectedFieldString = "";
            //Set up to Max number of display home page fields.
            for(Map.Entry<String,String> entry : authorityFields.entrySet()) {
            	if(count >= MAX_NUM_DISPLAY_FIELDS){
            		break;
            	}
                displayFieldsMap.put(entry.getKey(), entry.getValue());
                displayFields.add(entry.getKey());
                if( count > 0 ) selectedFieldString += ",";
                selectedFieldString += entry.getKey();
                count++;
            }
            //Set the first set as default select fields
            SessionManager.setAuthorityDisplayFields(request, authorityName, selectedFieldString);
        } else {
        	// StringUtils.split drops empty tokens, so "a,,b" yields a and b. A key missing from
        	// authorityFields is mapped to a null label.
        	String[] tmp = StringUtils.split(selectedFieldString,',');
        	if( tmp != null ) {
        		for( String s : tmp ) {
        			displayFieldsMap.put(s, authorityFields.get(s));
        			displayFields.add(s);
        		}
        	}
        }
        
        ModelAndView mv = new ModelAndView("authorities");
        // The full authority list of the collection, passed with null as the second argument, the
        // same way validateAuthority calls it.
        LinkedHashMap<String, String> authorityList = authorityBatchService.getAuthorityList(collectionId, null);
        
        //get batch list
        List<MediaBatch> authorityBatches = authorityBatchService.getAuthorityBatches(collectionId, authorityName, (String)username);
        if( authorityBatches != null ) {
            authorityBatches = MediaBatchUtil.sortDesc(authorityBatches);
        }
        
        // pick the batch being viewed out of the list
        if(authorityBatches != null){
        	for(MediaBatch mb : authorityBatches){
        		// Compares as numbers, so a path of "007" matches batch 7. When no batch matches,
        		// "thisBatch" is simply absent from the model.
        		if(mb.getBatchId() == Long.parseLong(batchId))
        		{
        			mv.addObject("thisBatch", mb);
        			break;
        		}
        	}
        }
        
        String collectionName = mediaBatchService.getCollectionName(collectionId);
        List<Collection> collections = SessionManager.getCollectionsInContext(request, mediaProcessorService.getCollectionList());
        // The number of items waiting in the media processor queue, shown on the page.
        int queuedItemCount = mediaProcessorRunnerManager.getItemCountInQueue();   
             
        mv.addObject("batchId", batchId);
        mv.addObject("recordList", authorityRecords);
        mv.addObject("authorityList", authorityList);
        mv.addObject("authorityFields", authorityFields);
        mv.addObject("collectionId", SessionManager.getCollectionInContext(request));
        mv.addObject("batchList", authorityBatches);
        mv.addObject("authorityName", authorityName);
        mv.addObject("collectionName", collectionName);
        mv.addObject("collectionList", collections);
        mv.addObject("displayFieldsMap", displayFieldsMap);
        mv.addObject("displayFields", displayFields);
        // A null record list from the service is shown as zero records.
        mv.addObject("recordCount", authorityRecords == null ? 0 : authorityRecords.size());
        mv.addObject("queuedItemCount", queuedItemCount);
        mv.addObject("isAuthorityBatch", true);

        return mv;
    }
    
    @RequestMapping(value = "/authority/list", method = RequestMethod.GET)
    public ModelAndView authorityList(HttpServletRequest request){

        if( !validateAuthority(request) || !validateCollectionInContext(request) ) {
            // redirect to collections if cannot get the authority by the name
            return new ModelAndView("redirect:/collections.htm");
        }

        String collectionId = SessionManager.getCollectionInContext(request);
        LinkedHashMap<String, String> authorityList = authorityBatchService.getAuthorityList(collectionId, null);
        
        ModelAndView mv = new ModelAndView("authorities");
        mv.addObject("authorityList", authorityList);
        
        return mv;
    }
    
    @RequestMapping(value = "/authority/batch/create", method = RequestMethod.GET)
    public ModelAndView createBatch(HttpServletRequest request){
        if( !validateAuthority(request) || !validateCollectionInContext(request) ) {
            // redirect to collections if cannot get the authority by the name
            return new ModelAndView("redirect:/collections.htm");
        }
        
        String collectionId = SessionManager.getCollectionInContext(request);
        String authorityName = SessionManager.getCurrentAuthority(request);

        // create the new batch
        String newBatchId = authorityBatchService.createAuthorityBatch(collectionId, authorityName);
        return new ModelAndView("redirect:/authority/batch/" + newBatchId);
    }
    
    /**
     * Responds with JSON for the client. The batch id is put into the session before the
     * collection check runs.
     */
    @RequestMapping(value = "/authority/batch/{Id}", method = RequestMethod.DELETE)
    public ModelAndView deleteBatch(HttpServletRequest request,HttpServletResponse response,
            @PathVariable("Id") String batchId, @RequestParam(value="deleteTarget",required=false) String deleteTarget) {
        logger.info("Deleting batch");
        
        SessionManager.setBatchInContext(request, Long.valueOf(batchId));
        JSONObject toReturn = new JSONObject();
        String collectionId = SessionManager.getCollectionInContext(request);
        String authorityName = SessionManager.getCurrentAuthority(request);
        
        if( collectionId == null ){
            return new ModelAndView("redirect:/collections.htm");
        }
        // Without delete permission, nothing is deleted and the JSON points back to the batch
        // page.
        if (!SecurityUtils.getSubject().isPermitted("delete:authority:" + collectionId)) {
            return JsonView.Render("/uploader/authority/batch/"+batchId, request, response);
        }
        
        //Get the records
        List<InscribeMediaRecord> authorityRecords = authorityBatchService.getAuthoritiesByName(collectionId, 
        		batchId, authorityName, SessionManager.getDisplayFields(request));
        
        //Refuse the deletion while any of the records is still linked from other records
        if(authorityRecords != null && authorityRecords.size() > 0){
            List<String> entityIds = new ArrayList<String>();
            for(InscribeMediaRecord r : authorityRecords){
                entityIds.add(r.getRecordId());
            }

            // Maps a linked entity to a count string. numIndiesInUse counts keys and
            // numRecordsWithIndies sums the counts. A key whose value does not parse is still
            // counted, because the increment comes before the parse. For example,
            // {"r1":"3","r2":"x"} gives 2 and 3.
            Map<String,String> linkedEntities = authorityBatchService.getLinkedEntities(collectionId, entityIds);
            if(!linkedEntities.isEmpty()){
                int numIndiesInUse = 0;
                int numRecordsWithIndies = 0;
                for(String l : linkedEntities.keySet()){
                    try{
                        numIndiesInUse++;
                        numRecordsWithIndies += Integer.parseInt(linkedEntities.get(l));
                    }catch(Exception e){
                    }
                }
                // A 405 with both counts lets the client explain the refusal. The batch is left
                // untouched.
                response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                toReturn.element("numIndiesInUse", numIndiesInUse);
                toReturn.element("numRecordsWithIndies", numRecordsWithIndies);
                return JsonView.Render(toReturn, request, response);
            }
            
        }
        
        // On success the client goes to the authority page, which redirects to the newest
        // remaining batch or creates one. On failure it stays on this batch.
        boolean isSuccess = mediaBatchService.deleteMediaBatch(batchId.toString(), collectionId, authorityName, deleteTarget);
        if(isSuccess)
           return JsonView.Render("/uploader/authority/"+authorityName, request, response);
        else
           return JsonView.Render("/uploader/authority/batch/"+batchId, request, response);
    }
    
    
    /**
     * Puts the field map (key to label) of the current authority into the "authorities" view.
     */
    @RequestMapping(value = "/authority/fieldList", method = RequestMethod.GET)
    public ModelAndView fieldsByAuthorityName(HttpServletRequest request){
        if( !validateAuthority(request) || !validateCollectionInContext(request) ) {
            // redirect to collections if cannot get the authority by the name
            return new ModelAndView("redirect:/collections.htm");
        }
            
        String collectionId = SessionManager.getCollectionInContext(request);
        String authorityName = SessionManager.getCurrentAuthority(request);
        ModelAndView mv = new ModelAndView("authorities");
        mv.addObject("authorityFields", authorityBatchService.getFieldsByAuthorityName(collectionId, authorityName));
        return mv;
    }
    
    /**
     * Downloads a one-line CSV made of the authority's field labels. When validation fails, the
     * method returns without writing a body.
     */
    @RequestMapping(value = "/authority/upload/template/{batchId}", method = RequestMethod.GET)
    public void getTemplate(HttpServletRequest request,HttpServletResponse response,
            @PathVariable("batchId") String batchId){
        if( !validateAuthority(request) || !validateCollectionInContext(request) ) {
            return;
        }
            
        String collectionId = SessionManager.getCollectionInContext(request);
        String authorityName = SessionManager.getCurrentAuthority(request);
        
        LinkedHashMap<String, String> fieldMap = authorityBatchService.getFieldsByAuthorityName(collectionId, authorityName);

        Collection collection = mediaProcessorService.getCollectionById(collectionId);
        // Spaces become underscores, so collection "Rare Maps" and authority "Place Names" give
        // Rare_Maps-Place_Names.csv.
        String filename = StringUtils.replace(collection.getCollectionName(), " ", "_") + 
                "-" + StringUtils.replace(authorityName, " ", "_");
        
        String fieldHeader = "";
        int n = 0;
        // Joins the labels, not the keys, with commas in map order, without any quoting.
        for(Map.Entry<String, String> entry : fieldMap.entrySet()) {
            if( n != 0 ) fieldHeader += ",";
            fieldHeader += entry.getValue();
            n++;
        }
        response.setContentType("text/csv;charset=utf-8");
        response.setHeader("Content-Disposition", "attachment; filename=\""+filename+".csv\"");
        
        OutputStream resOs;
        try {
            resOs = response.getOutputStream();
            // The header is encoded as UTF-8, matching the charset declared in the content type.
            resOs.write( fieldHeader.getBytes(StandardCharsets.UTF_8));
            resOs.flush();
            resOs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Saves the posted display-field list for the current authority. When the parameter is absent,
     * the stored list is kept.
     */
    @RequestMapping(value = "/authority/settings", method = RequestMethod.POST)
    public void handleSettings(HttpServletRequest request,HttpServletResponse response) {
        
    	String authorityName = SessionManager.getCurrentAuthority(request);
        String displayFields = ParameterManager.getDisplayFieldsString(request);
        if( displayFields != null ) {
            SessionManager.setAuthorityDisplayFields(request, authorityName, displayFields);
        }
        
    }
    
    /**
     * Renames the batch from the "batchName" request parameter, then redirects back to the batch
     * page.
     */
    @RequestMapping(value = "/authority/batch/name/{Id}", method = RequestMethod.POST)
    public ModelAndView changeBatchName(@PathVariable("Id") String batchId, HttpServletRequest request) {
    	
    	String collectionId = SessionManager.getCollectionInContext(request);
        if( collectionId == null ){
            return new ModelAndView("redirect:/collections.htm");
        }
            
        String newBatchName = request.getParameter("batchName");
    	mediaBatchService.changeBatchName (newBatchName, collectionId, batchId);
		return new ModelAndView("redirect:/authority/batch/" + batchId);
    } 
    
    /**
     * Deletes a single record, but only with delete permission. Without it, nothing is deleted and
     * the same batch-page JSON is returned.
     */
    @RequestMapping(value = "/authority/record/{recordId}/batch/{batchId}", method = RequestMethod.DELETE)
    public ModelAndView deleteRecordById
    	(@PathVariable("recordId") String recordId, @PathVariable("batchId") String batchId,
    			HttpServletRequest request, HttpServletResponse response) {
       
    	Subject subject = SecurityUtils.getSubject();
        String collectionId = SessionManager.getCollectionInContext(request);
        
        if( collectionId == null ){
            return new ModelAndView("redirect:/collections.htm");
        }
            
        JSONObject toReturn = new JSONObject();
    	if (subject.isPermitted("delete:authority:" + collectionId)) {
    		
    		List<String> entityIds = new ArrayList<String>();
    			entityIds.add(recordId);
    		
    		// Any link refuses the deletion with a 405 and the summed count. Counts that do not
    		// parse are skipped.
    		Map<String,String> linkedEntities = authorityBatchService.getLinkedEntities(collectionId, entityIds);
    		if(!linkedEntities.isEmpty()){
    			int numRecordsWithIndies = 0;
    			for(String l : linkedEntities.keySet()){
    				try{
    					numRecordsWithIndies += Integer.parseInt(linkedEntities.get(l));
    				} catch(Exception e){
    				}
    			}
    			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    			toReturn.element("numRecordsWithIndies", numRecordsWithIndies);
    			return JsonView.Render(toReturn, request, response);
    		}
    		
    		authorityBatchService.deleteAuthorityRecordById(collectionId, recordId);
    	}
    	
    	//return to batch page
    	return JsonView.Render("/uploader/authority/batch/"+batchId, request, response);
    }    
    
    /**
     * Returns true only when the session holds an authority name and that name is a key of the
     * collection's authority list.
     */
    private boolean validateAuthority(HttpServletRequest request) {
        String authority = SessionManager.getCurrentAuthority(request);
        if( authority == null ) {
            return false;
        }
        String collectionId = SessionManager.getCollectionInContext(request);
        LinkedHashMap<String, String> authorityList = authorityBatchService.getAuthorityList(collectionId, null);
        if( authorityList == null ) {
            return false;
        }
                
        return authorityList.containsKey(authority);
    }
    
    /**
     * Checks only that a collection id is present in the session, not that the collection exists.
     */
    private boolean validateCollectionInContext(HttpServletRequest request) {
        String collectionId = SessionManager.getCollectionInContext(request);
        if( collectionId == null ){
            return false;
        }
        return true;
    }

    
    /**
     * Setter injection: Spring calls these setters once while wiring the controller, before any
     * request is handled.
     */
    @Autowired
    public void setAuthorityBatchService(AuthorityBatchService authorityBatchService) {
        this.authorityBatchService = authorityBatchService;
    }

    @Autowired
    public void setMediaProcessorService(MediaProcessorService mediaProcessorService) {
        this.mediaProcessorService = mediaProcessorService;
    }

    @Autowired
    public void setMediaBatchService(MediaBatchService mediaBatchService) {
        this.mediaBatchService = mediaBatchService;
    }

    @Autowired
    public void setMediaProcessorRunnerManager(
            MediaProcessorRunnerManager mediaProcessorRunnerManager) {
        this.mediaProcessorRunnerManager = mediaProcessorRunnerManager;
    }
}
