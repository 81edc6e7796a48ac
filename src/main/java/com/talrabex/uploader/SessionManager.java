/*
 * Keeps the uploader's per-user state in the HTTP session, and every value is stored under the
 * name of a SessionAttributeNames constant. Plain values are read and written directly: the batch
 * id, current collection id, collection lists, username, authority and authenticated entity.
 * Per-collection settings live in maps keyed by the id held under CURRENT_COLLECTION: display
 * fields, upload source, auto-enable flags, auto-link field and option, and detection flags. Those
 * accessors depend on setCollectionInContext having been called first, and changing the current
 * collection changes which entries they read and write. Authority display fields use a map keyed
 * by authority name instead, and the reference image option is stored as a string and parsed back
 * on read.
 */
package com.talrabex.uploader;

import com.talrabex.uploader.processor.MediaProcessorRunner;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.util.CollectionUtil;
import com.lunaimaging.insight.core.domain.Authenticable;
import com.lunaimaging.insight.core.domain.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * All members are static and take the request, so state belongs to whichever session
 * request.getSession() returns for that request. Each getter casts the stored Object without
 * checking it, so a value of another type under the same key throws ClassCastException at the
 * cast.
 */
public class SessionManager {

    /**
     * Each constant's toString() is its own name, and that name is the session attribute key, so
     * renaming a constant changes the key and orphans values already stored under the old name.
     */
    public static enum SessionAttributeNames {
        CURRENT_COLLECTION,
        UPLOADER_COLLECTIONS_IN_CONTEXT,
        UPLOADER_COLLECTIONIDS_IN_CONTEXT,
        UPLOADER_THIS_COLLECTION,
        UPLOADER_BATCH_IN_CONTEXT,
        UPLOADER_COLLECTION_FIELDS,
        UPLOADER_DISPLAY_FIELDS,
        AUTHENTICATED_ENTITY,
        UPLOADER_USERNAME,
        UPLOADER_UPLOAD_SOURCE,
        UPLOADER_AUTO_ENABLE_RECORD,
        UPLOADER_AUTO_ENABLE_MEDIA,
        UPLOADER_AUTO_LINK_FIELD,
        UPLOADER_AUTO_LINK_OPTION,
        LIBRARY_AUTHENTICATED_ENTITY,
        UPLOADER_CURRENT_COLLECTIONS,
        UPLOADER_CURRENT_AUTHORITY,
        UPLOADER_AUTHORITY_DISPLAY_FIELDS,
        UPLOADER_REFERENCE_IMAGE_OPTION,
        UPLOADER_LABEL_DETECTION_ENABLED,
        UPLOADER_TEXT_DETECTION_ENABLED,
        UPLOADER_LANDMARK_DETECTION_ENABLED
    }

    /**
     * Returns the batch id stored by setBatchInContext, or null if none has been stored in this
     * session.
     */
    public static Long getBatchInContext(HttpServletRequest request){
        return (Long)request.getSession().getAttribute(
                SessionAttributeNames.UPLOADER_BATCH_IN_CONTEXT.toString());
    }

    public static void setBatchInContext(HttpServletRequest request,
                                         Long batchId){
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_BATCH_IN_CONTEXT.toString(),
                batchId);
    }

    /**
     * The id returned here is the key that every per-collection map below is looked up with, so it
     * selects which collection's settings the other getters and setters touch.
     */
    public static String getCollectionInContext(HttpServletRequest request){
        return (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
    }

    public static void setCollectionInContext(HttpServletRequest request,
                                              String collectionId){
        request.getSession().setAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString(),
                collectionId);
    }

    /**
     * Reads the id list written by setCollectionIdsInContext; null until a non-empty list has been
     * stored.
     */
    public static List<String> getCollectionIdsInContext(HttpServletRequest request){
        return (List<String>)request.getSession().getAttribute(
                SessionAttributeNames.UPLOADER_COLLECTIONS_IN_CONTEXT.toString());
    }

    /**
     * Turns the stored id list into Collection objects by matching each id against
     * getCollectionIdString() of the given list, then sorts the result by name through
     * CollectionUtil. For example, ids ["7","3"] against collections with ids 3, 5 and 7 yield the
     * collections for 7 and 3 in that order before sorting. Ids with no match are skipped, and a
     * repeated id adds its collection twice.
     */
    public static List<Collection> getCollectionsInContext(HttpServletRequest request,
                                                           List<Collection> collectionList){
        List<Collection> collectionsInContext = null;
        List<String> collectionIdsInContext = getCollectionIdsInContext(request);
        // When no ids are in context the result list is never created and stays null.
        if (collectionIdsInContext != null && !collectionIdsInContext.isEmpty()) {
            collectionsInContext = new ArrayList<Collection>();
            for (String collIdString : collectionIdsInContext) {
                for (Collection coll : collectionList) {
                    // The inner loop stops at the first collection whose id string matches, so at
                    // most one collection is added per id. The cost is the number of ids times the
                    // size of collectionList.
                    if (collIdString.equals(coll.getCollectionIdString())) {
                        collectionsInContext.add(coll);
                        break;
                    }
                }
            }
        }
        // The sort runs after matching, so the id order from the session does not survive into the
        // returned list.
        CollectionUtil.sortCollectionByName(collectionsInContext);
        return collectionsInContext;
    }

    /**
     * Stores the list object itself under UPLOADER_COLLECTIONS_IN_CONTEXT, so later changes the
     * caller makes to that list show up in the session.
     */
    public static void setCollectionIdsInContext(HttpServletRequest request,
                                                 List<String> collIdList){
        // A null or empty list is ignored rather than stored, so this method cannot clear the
        // collections in context; the earlier list stays in place.
        if (collIdList != null && !collIdList.isEmpty()) {
            request.getSession().setAttribute(
                    SessionAttributeNames.UPLOADER_COLLECTIONS_IN_CONTEXT.toString(),
                    collIdList);
        }
    }

    /**
     * Holds a whole Collection object, unlike CURRENT_COLLECTION, which holds only an id string.
     */
    public static Collection getThisCollection(HttpServletRequest request){
        return (Collection)request.getSession().getAttribute(
                SessionAttributeNames.UPLOADER_THIS_COLLECTION.toString());
    }

    public static void setThisCollection(HttpServletRequest request,
                                         Collection coll){
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_THIS_COLLECTION.toString(),
                coll);
    }

    /**
     * The getter and setter share the HashMap type, so a plain Map of another kind stored under
     * this key fails the cast here.
     */
    public static HashMap<String, String> getCollectionFields(HttpServletRequest request){
        return (HashMap<String, String>)request.getSession().getAttribute(
                SessionAttributeNames.UPLOADER_COLLECTION_FIELDS.toString());
    }

    public static void setCollectionFields(HttpServletRequest request,
                                           HashMap<String, String> fieldMap){
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_COLLECTION_FIELDS.toString(),
                fieldMap);
    }

    /**
     * Looks up the display-field string for the current collection id; returns null when no map
     * exists yet or the collection has no entry.
     */
    public static String getDisplayFields(HttpServletRequest request){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, String> displayFieldsMap = (Map<String, String>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_DISPLAY_FIELDS.toString());
        // The null check and the second get give the same result as a single get, because a
        // missing entry yields null either way.
        return displayFieldsMap != null && displayFieldsMap.get(collectionId) != null
                ? displayFieldsMap.get(collectionId) : null;
    }

    /**
     * Read-modify-write on the session map: it loads the shared map, creates one on first use,
     * then puts fieldList under the current collection id. With no current collection the key is
     * null, which HashMap accepts, so the value is filed under null.
     */
    public static void setDisplayFields(HttpServletRequest request,
                                        String fieldList){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, String> displayFieldsMap = (Map<String, String>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_DISPLAY_FIELDS.toString());
        if (displayFieldsMap == null) {
            displayFieldsMap = new HashMap<>();
        }
        // Overwrites any earlier field list for this collection, so each collection keeps only its
        // most recent value.
        displayFieldsMap.put(collectionId, fieldList);
        // Storing the map again is what saves it when it was just created; for an existing map it
        // hands the same modified object back to the session.
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_DISPLAY_FIELDS.toString(),
                displayFieldsMap);
    }

    /**
     * Prefers the entity under LIBRARY_AUTHENTICATED_ENTITY and falls back to AUTHENTICATED_ENTITY
     * only when that one is null. Because setAuthenticatedEntity writes the library key, anything
     * it stores wins here.
     */
    public static Authenticable getAuthenticatedEntity(HttpServletRequest request){
        Authenticable authenticable = getLibraryAuthenticatedEntity(request);
        if (authenticable == null) {
            authenticable = (Authenticable) request.getSession().getAttribute(
                    SessionAttributeNames.AUTHENTICATED_ENTITY.toString());
        }
        return authenticable;
    }

    /**
     * Writes under LIBRARY_AUTHENTICATED_ENTITY, so the entity is visible to both
     * getLibraryAuthenticatedEntity and getAuthenticatedEntity.
     */
    public static void setAuthenticatedEntity(HttpServletRequest request,
                                              Authenticable entity){
        request.getSession().setAttribute(SessionAttributeNames.LIBRARY_AUTHENTICATED_ENTITY.toString(), entity);
    }

    /**
     * Reads only the library key, with no fallback to AUTHENTICATED_ENTITY.
     */
    public static Authenticable getLibraryAuthenticatedEntity(HttpServletRequest request) {
        return (Authenticable) request.getSession().getAttribute(SessionAttributeNames.LIBRARY_AUTHENTICATED_ENTITY.toString());
    }

    /**
     * The library entity is stored through setAuthenticatedEntity, which writes the same key this
     * getter pair reads.
     */
    public static void setLibraryAuthenticatedEntity(HttpServletRequest request,
                                              Authenticable entity){
        // Intentionally does nothing.
    }

    /**
     * Resolves the username in two steps: first the explicit UPLOADER_USERNAME attribute, then, if
     * that is blank, the name of the authenticated entity.
     */
    public static String getUsername(HttpServletRequest request){
        String username = (String)request.getSession().getAttribute(
                SessionAttributeNames.UPLOADER_USERNAME.toString());
        // StringUtils.isBlank treats null, empty and whitespace-only strings alike, so a stored "
        // " also triggers the fallback.
        if (StringUtils.isBlank(username)) {
            Authenticable entity = getAuthenticatedEntity(request);
            if (entity == null) {
                entity = getLibraryAuthenticatedEntity(request);
            }
            // Only a User supplies a name. For any other Authenticable, or none, the method
            // returns the original blank or null value unchanged.
            if (entity instanceof User) {
                User u = (User)entity;
                username = u.getUsername();
            }
        }
        return username;
    }

    public static void setUsername(HttpServletRequest request,
                                   String username){
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_USERNAME.toString(),
                username);
    }

    /**
     * Returns null rather than false when the current collection has no recorded upload source, so
     * callers must handle three states.
     */
    public static Boolean getUploadSource(HttpServletRequest request){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> uploadSourceMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_UPLOAD_SOURCE.toString());
        return uploadSourceMap != null && uploadSourceMap.get(collectionId) != null
                ? uploadSourceMap.get(collectionId) : null;
    }

    public static void setUploadSource(HttpServletRequest request,
                                       Boolean uploadSource){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> uploadSourceMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_UPLOAD_SOURCE.toString());
        if (uploadSourceMap == null) {
            uploadSourceMap = new HashMap<>();
        }
        uploadSourceMap.put(collectionId, uploadSource);
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_UPLOAD_SOURCE.toString(),
                uploadSourceMap);
    }

    /**
     * Unlike getUploadSource, a missing map or missing entry yields the caller's defaultValue, so
     * the result is never null.
     */
    public static Boolean getAutoEnableRecord(HttpServletRequest request, boolean defaultValue){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> autoEnableRecordMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_AUTO_ENABLE_RECORD.toString());
        // A stored entry wins over defaultValue. For example, a stored false with defaultValue
        // true returns false, and an absent entry with defaultValue true returns true.
        return autoEnableRecordMap != null && autoEnableRecordMap.get(collectionId) != null
                ? autoEnableRecordMap.get(collectionId) : defaultValue;
    }

    public static void setAutoEnableRecord(HttpServletRequest request,
                                           Boolean autoEnableRecord){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> autoEnableRecordMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_AUTO_ENABLE_RECORD.toString());
        if (autoEnableRecordMap == null) {
            autoEnableRecordMap = new HashMap<>();
        }
        autoEnableRecordMap.put(collectionId, autoEnableRecord);
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_AUTO_ENABLE_RECORD.toString(),
                autoEnableRecordMap);
    }

    /**
     * Same lookup as getAutoEnableRecord but against its own map, so the record and media flags
     * for one collection are set independently.
     */
    public static Boolean getAutoEnableMedia(HttpServletRequest request, boolean defaultValue){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> autoEnableMediaMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_AUTO_ENABLE_MEDIA.toString());
        return autoEnableMediaMap != null && autoEnableMediaMap.get(collectionId) != null
                ? autoEnableMediaMap.get(collectionId) : defaultValue;
    }

    public static void setAutoEnableMedia(HttpServletRequest request,
                                          Boolean autoEnableMedia){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> autoEnableMediaMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_AUTO_ENABLE_MEDIA.toString());
        if (autoEnableMediaMap == null) {
            autoEnableMediaMap = new HashMap<>();
        }
        autoEnableMediaMap.put(collectionId, autoEnableMedia);
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_AUTO_ENABLE_MEDIA.toString(),
                autoEnableMediaMap);
    }

    /**
     * Returns the link field recorded for the current collection, or null when none is recorded.
     */
    public static String getAutoLinkField(HttpServletRequest request){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, String> linkFieldMap = (Map<String, String>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_FIELD.toString());
        return linkFieldMap != null && linkFieldMap.get(collectionId) != null
                ? linkFieldMap.get(collectionId) : null;
    }

    public static void setAutoLinkField(HttpServletRequest request,
                                        String autoLinkField){
        Map<String, String> linkFieldMap = (Map<String, String>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_FIELD.toString());
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        if (linkFieldMap == null) {
            linkFieldMap = new HashMap<>();
        }
        linkFieldMap.put(collectionId, autoLinkField);
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_AUTO_LINK_FIELD.toString(),
                linkFieldMap);
    }

    /**
     * Falls back to -1 when no option is recorded for the current collection, so -1 means unset to
     * callers.
     */
    public static Integer getAutoLinkOption(HttpServletRequest request){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Integer> autoLinkOptionMap = (Map<String, Integer>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_OPTION.toString());
        // The Integer entry and the int default are unboxed and reboxed by the conditional, which
        // is safe here because the entry was checked for null first.
        return autoLinkOptionMap != null && autoLinkOptionMap.get(collectionId) != null
                ? autoLinkOptionMap.get(collectionId) : -1;
    }

    /**
     * Example: with current collection "12", setAutoLinkOption(request, 3) stores "12" mapped to
     * 3. After switching to collection "15", getAutoLinkOption returns -1 until an option is set
     * for "15".
     */
    public static void setAutoLinkOption(HttpServletRequest request,
                                         int autoLinkOption){
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Integer> autoLinkOptionMap = (Map<String, Integer>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_OPTION.toString());
        if (autoLinkOptionMap == null) {
            autoLinkOptionMap = new HashMap<>();
        }
        autoLinkOptionMap.put(collectionId, autoLinkOption);
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_AUTO_LINK_OPTION.toString(),
                autoLinkOptionMap);
    }

    /**
     * Kept under a key separate from UPLOADER_COLLECTIONS_IN_CONTEXT, so this list and
     * getCollectionIdsInContext can hold different ids.
     */
    public static List<String> getCurrentCollections(HttpServletRequest request){
        return (List<String>)request.getSession().getAttribute(
                SessionAttributeNames.UPLOADER_CURRENT_COLLECTIONS.toString());
    }

    public static void setCurrentCollections(HttpServletRequest request,
                                           List<String> collectionIds){
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_CURRENT_COLLECTIONS.toString(),
                collectionIds);
    }

    /**
     * The authority name stored here is not used as a key by the authority display-field methods,
     * which take the name as a parameter.
     */
    public static String getCurrentAuthority(HttpServletRequest request){
        return (String)request.getSession().getAttribute(
                SessionAttributeNames.UPLOADER_CURRENT_AUTHORITY.toString());
    }

    public static void setCurrentAuthority(HttpServletRequest request,
                                           String authorityName){
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_CURRENT_AUTHORITY.toString(),
                authorityName);
    }

    /**
     * Keyed by the authorityName argument rather than the current collection; returns null when
     * the map is absent or holds no entry for that name.
     */
    public static String getAuthorityDisplayFields(HttpServletRequest request,
                                                   String authorityName) {
        Map<String, String> authorityDisplayFields = (Map<String, String>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_AUTHORITY_DISPLAY_FIELDS.toString());
        return authorityDisplayFields == null ? null : authorityDisplayFields.get(authorityName);
    }

    /**
     * Creates the shared map on first use, then replaces any earlier display-field string for this
     * authority.
     */
    public static void setAuthorityDisplayFields(HttpServletRequest request,
                                                 String authorityName,
                                                 String displayFieldString) {
        Map<String, String> authorityDisplayFields = (Map<String, String>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_AUTHORITY_DISPLAY_FIELDS.toString());
        if (authorityDisplayFields == null) {
            authorityDisplayFields = new HashMap<>();
        }
        authorityDisplayFields.put(authorityName, displayFieldString);
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_AUTHORITY_DISPLAY_FIELDS.toString(),
                authorityDisplayFields);
    }


    /**
     * The value is kept as a String, so it is parsed back to an int. When nothing is stored,
     * MediaProcessorRunner.REFERENCE_IMAGE_OPTION_MISC_IN_BATCH is returned.
     */
    public static Integer getReferenceImageOption(HttpServletRequest request){
        Object refImgOption = request.getSession().getAttribute(SessionAttributeNames.UPLOADER_REFERENCE_IMAGE_OPTION.toString());
        // NumberUtils.toInt returns 0 for a string that does not parse. For example, a stored "2"
        // gives 2 and a stored "x" gives 0.
        return refImgOption == null ? MediaProcessorRunner.REFERENCE_IMAGE_OPTION_MISC_IN_BATCH : NumberUtils.toInt((String)refImgOption);
    }

    /**
     * Stores String.valueOf of the int, which is the form getReferenceImageOption expects when it
     * casts the attribute to String.
     */
    public static void setReferenceImageOption(HttpServletRequest request,
                                               int referenceImageOption){
        request.getSession().setAttribute(SessionAttributeNames.UPLOADER_REFERENCE_IMAGE_OPTION.toString(), String.valueOf(referenceImageOption));
    }

    /**
     * Per-collection flag with a fixed default of false, so a collection that never set it reads
     * as disabled.
     */
    public static Boolean getLabelDetectionEnabled(HttpServletRequest request) {
        boolean defaultValue = false;
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> labelDetectionMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_LABEL_DETECTION_ENABLED.toString());
        return labelDetectionMap != null && labelDetectionMap.get(collectionId) != null
                ? labelDetectionMap.get(collectionId) : defaultValue;
    }

    public static void setLabelDetectionEnabled(HttpServletRequest request,
                                                Boolean labelDetectionEnabled) {
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> labelDetectionMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_LABEL_DETECTION_ENABLED.toString());
        if (labelDetectionMap == null) {
            labelDetectionMap = new HashMap<>();
        }
        labelDetectionMap.put(collectionId, labelDetectionEnabled);
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_LABEL_DETECTION_ENABLED.toString(),
                labelDetectionMap);
    }

    /**
     * Same pattern as getLabelDetectionEnabled with its own map: absent map or entry reads as
     * false for the current collection.
     */
    public static Boolean getTextDetectionEnabled(HttpServletRequest request) {
        boolean defaultValue = false;
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> textDetectionMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_TEXT_DETECTION_ENABLED.toString());
        return textDetectionMap != null && textDetectionMap.get(collectionId) != null
                ? textDetectionMap.get(collectionId) : defaultValue;
    }

    public static void setTextDetectionEnabled(HttpServletRequest request,
                                                Boolean textDetectionEnabled) {
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> textDetectionMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_TEXT_DETECTION_ENABLED.toString());
        if (textDetectionMap == null) {
            textDetectionMap = new HashMap<>();
        }
        textDetectionMap.put(collectionId, textDetectionEnabled);
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_TEXT_DETECTION_ENABLED.toString(),
                textDetectionMap);
    }

    /**
     * Same pattern with its own map; reads false until a value is set for the current collection
     * id.
     */
    public static Boolean getLandmarkDetectionEnabled(HttpServletRequest request) {
        boolean defaultValue = false;
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> landmarkDetectionMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_LANDMARK_DETECTION_ENABLED.toString());
        return landmarkDetectionMap != null && landmarkDetectionMap.get(collectionId) != null
                ? landmarkDetectionMap.get(collectionId) : defaultValue;
    }

    /**
     * Stores the flag under the current collection id, creating the map on first use and putting
     * it back into the session afterwards.
     */
    public static void setLandmarkDetectionEnabled(HttpServletRequest request,
                                                   Boolean landmarkDetectionEnabled) {
        String collectionId = (String)request.getSession().getAttribute(
                SessionAttributeNames.CURRENT_COLLECTION.toString());
        Map<String, Boolean> landmarkDetectionMap = (Map<String, Boolean>)request.getSession()
                .getAttribute(SessionAttributeNames.UPLOADER_LANDMARK_DETECTION_ENABLED.toString());
        if (landmarkDetectionMap == null) {
            landmarkDetectionMap = new HashMap<>();
        }
        landmarkDetectionMap.put(collectionId, landmarkDetectionEnabled);
        request.getSession().setAttribute(
                SessionAttributeNames.UPLOADER_LANDMARK_DETECTION_ENABLED.toString(),
                landmarkDetectionMap);
    }

}
