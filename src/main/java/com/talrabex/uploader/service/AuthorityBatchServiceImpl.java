package com.talrabex.uploader.service;

import com.talrabex.uploader.client.UploaderClient;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method delegates to the uploader client, so the client must be set through the setter
 * before any call, or each method throws a NullPointerException.
 */
public class AuthorityBatchServiceImpl implements AuthorityBatchService, Serializable{

	/**
	 * Fixed so that serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = -5121942357909616533L;

	UploaderClient uploaderClient;
	
	/**
	 * The client is injected through this setter; it is the only place it gets assigned.
	 */
	public void setUploaderClient(UploaderClient uploaderClient) {
		this.uploaderClient = uploaderClient;
	}
	
	public LinkedHashMap<String, String> getAuthorityList(String luna_collection, String authority) {
		LinkedHashMap<String, String> authList = uploaderClient.requestGetAuthorityList(luna_collection, authority);

		return authList;
	}
	
	public List<InscribeMediaRecord> getAuthoritiesByName(String luna_collection, String authority_type, String search_type, String search_string) {
		List<InscribeMediaRecord> authorities = uploaderClient.requestGetAuthoritiesByName(luna_collection, authority_type, search_type, search_string);
		
		return authorities;
	}
	
	public LinkedHashMap<String,String> getFieldsByAuthorityName(String luna_collection, String authority_name){
		LinkedHashMap<String,String> flds = uploaderClient.requestGetAuthorityFields(luna_collection, authority_name);
		
		return flds;
	}

	public String createAuthorityBatch(String lunaCollectionId, String authorityType) {
		String newAuthBatchId = uploaderClient.requestCreateAuthorityBatch(lunaCollectionId, authorityType);
		return newAuthBatchId;
	}
	
	public List<MediaBatch> getAuthorityBatches(String lunaCollectionId, String batchUser, String batchType){
		List<MediaBatch> mbs = uploaderClient.requestGetAuthorityBatches(lunaCollectionId, batchUser, batchType);
		return mbs;
	}
	
	/**
	 * The parameter is named differently from the interface, but the list is passed to the client
	 * as given.
	 */
	public Map<String, String> getLinkedEntities(String lunaCollectionId, List<String> authorityBatchIds){
		Map<String, String> entities = uploaderClient.requestGetLinkedEntities(lunaCollectionId, authorityBatchIds);
		return entities;
	}

	@Override
	public boolean deleteAuthorityRecordById(String lunaCollectionId, String authorizedId) {
		// The result is the client's own success flag, passed through unchanged.
		boolean ok = uploaderClient.requestDeleteAuthorityRecordById(lunaCollectionId, authorizedId);
		return ok;
	}
}
