package com.talrabex.uploader.service;

import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection-scoped operations on authority records and authority batches; the implementation
 * hands each call to the uploader client.
 */
public interface AuthorityBatchService {

	public LinkedHashMap<String, String> getAuthorityList(String luna_collection, String authority);

	public List<InscribeMediaRecord> getAuthoritiesByName(String luna_collection, String authority_type,
			String search_type, String search_string);

	public LinkedHashMap<String, String> getFieldsByAuthorityName(String luna_collection, String authority_name);

	public String createAuthorityBatch(String lunaCollectionId, String authorityType);

	public List<MediaBatch> getAuthorityBatches(String lunaCollectionId, String batchUser, String batchType);

	public Map<String, String> getLinkedEntities(String lunaCollectionId, List<String> authorizedIds);

	public boolean deleteAuthorityRecordById(String lunaCollectionId, String authorizedId);
}
