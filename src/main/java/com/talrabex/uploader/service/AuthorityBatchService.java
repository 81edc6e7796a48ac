/*
 * Declares the operations on authority records and authority batches of a collection. They list
 * authorities and their fields, fetch records by authority name, create and list batches, resolve
 * linked entities and delete a record. Every method takes the collection id as its first argument.
 */
package com.talrabex.uploader.service;

import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface AuthorityBatchService {

	public LinkedHashMap<String, String> getAuthorityList(String lunaCollectionId, String batchId);

	public List<InscribeMediaRecord> getAuthoritiesByName(String lunaCollectionId, String batchId,
			String authorityName, String fieldList);

	public LinkedHashMap<String, String> getFieldsByAuthorityName(String lunaCollectionId, String authorityName);

	public String createAuthorityBatch(String lunaCollectionId, String authorityName);

	public List<MediaBatch> getAuthorityBatches(String lunaCollectionId, String authorityName, String username);

	public Map<String, String> getLinkedEntities(String lunaCollectionId, List<String> entityIds);

	public boolean deleteAuthorityRecordById(String lunaCollectionId, String recordId);
}
