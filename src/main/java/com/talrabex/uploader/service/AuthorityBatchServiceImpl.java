/*
 * Implements the authority batch operations by handing each call unchanged to an UploaderClient
 * and returning its result as is. The client comes in through the setter and must be in place
 * before any operation runs. No method checks it for null, so an unset client ends in a
 * NullPointerException.
 */
package com.talrabex.uploader.service;

import com.talrabex.uploader.client.UploaderClient;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuthorityBatchServiceImpl implements AuthorityBatchService, Serializable{

	private static final long serialVersionUID = -5121942357909616533L;

	/**
	 * The field is not transient, so serializing this Serializable service also serializes the
	 * client it holds.
	 */
	UploaderClient uploaderClient;
	
	public void setUploaderClient(UploaderClient uploaderClient) {
		this.uploaderClient = uploaderClient;
	}
	
	public LinkedHashMap<String, String> getAuthorityList(String lunaCollectionId, String batchId) {
		return uploaderClient.requestGetAuthorityList(lunaCollectionId, batchId);
	}
	
	public List<InscribeMediaRecord> getAuthoritiesByName(String lunaCollectionId, String batchId, String authorityName, String fieldList) {
		return uploaderClient.requestGetAuthoritiesByName(lunaCollectionId, batchId, authorityName, fieldList);
	}
	
	/**
	 * Calls the client's authority-fields request, which is keyed only by collection and authority
	 * name, with no batch id.
	 */
	public LinkedHashMap<String,String> getFieldsByAuthorityName(String lunaCollectionId, String authorityName){
		return uploaderClient.requestGetAuthorityFields(lunaCollectionId, authorityName);
	}

	public String createAuthorityBatch(String lunaCollectionId, String authorityName) {
		return uploaderClient.requestCreateAuthorityBatch(lunaCollectionId, authorityName);
	}
	
	public List<MediaBatch> getAuthorityBatches(String lunaCollectionId, String authorityName, String username){
		return uploaderClient.requestGetAuthorityBatches(lunaCollectionId, authorityName, username);
	}
	
	public Map<String, String> getLinkedEntities(String lunaCollectionId, List<String> entityIds){
		return uploaderClient.requestGetLinkedEntities(lunaCollectionId, entityIds);
	}

	/**
	 * The boolean comes straight from the client, and this layer adds no error handling of its
	 * own.
	 */
	@Override
	public boolean deleteAuthorityRecordById(String lunaCollectionId, String recordId) {
		return uploaderClient.requestDeleteAuthorityRecordById(lunaCollectionId, recordId);
	}
}
