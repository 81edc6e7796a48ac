/*
 * Wraps each uploader server operation in one blocking client method. Most methods pack their
 * arguments into a query string or a multi-value form, ask the injected TicketedHttpRequestFactory
 * for a GET, POST or multipart request, execute it, and turn the response body or status into a
 * list, object, count, string or boolean. Nearly every method catches its own exceptions, prints
 * or logs them and returns null, false, 0 or an empty string, so callers see a failure only
 * through those values. requestGetCollectionList is the exception: it rethrows server errors.
 * Configuration arrives through setters, and requestGetPrivateKey alone bypasses the factory and
 * posts straight through restTemplate to editorUrl.
 */
package com.talrabex.uploader.client;

import com.talrabex.uploader.client.http.TicketedHttpRequest;
import com.talrabex.uploader.client.http.TicketedHttpRequestFactory;
import com.lunaimaging.inscribe.domain.BatchRestrictionOptions;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.CollectionList;
import com.lunaimaging.inscribe.domain.jaxb.FileImportStatusList;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.inscribe.domain.jaxb.MediaBatchList;
import com.lunaimaging.inscribe.domain.jaxb.StringMap;
import com.lunaimaging.inscribe.service.UploaderSecurityService;
import com.lunaimaging.insight.core.utils.PasswordEncryptUtils;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;
import com.lunaimaging.orion.editor.domain.jaxb.BatchSupplMediaList;
import com.lunaimaging.orion.editor.domain.jaxb.InscribeMediaList;
import com.lunaimaging.orion.editor.domain.jaxb.InscribeMediaRecordList;
import com.lunaimaging.orion.editor.domain.jaxb.SupplMediaList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

/**
 * LIBRARY client side code which makes requests to the UploaderWebService
 * running on either a LIBRARY or a Editor server
 */
public class UploaderClient {

    /**
     * Used only by requestGetPrivateKey; every other request goes through
     * ticketedHttpRequestFactory. Null until the autowired setter runs.
     */
    protected RestTemplate restTemplate = null;

    // needs trailing '/' plus context, e.g. localhost:8080/editor/
    protected String editorUrl = "";
    /**
     * Created with getClass(), so a subclass logs under its own class name rather than
     * UploaderClient.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Used twice in requestGetPrivateKey: first to encrypt the clear text that is sent, then to
     * validate the key that comes back. Both sides must therefore hold the same value.
     */
    protected String sharedSecretKey = "";
    /**
     * Read only by initialize, so setAuthUsername has to be called before initialize or the header
     * is built from the empty default.
     */
    protected String authUsername = "";
    /**
     * Combined with authUsername in initialize; it has the same ordering rule as the username.
     */
    protected String authPassword = "";
    /**
     * Stays null until initialize runs. Several methods declare a local variable with the same
     * name, and inside those methods the local hides this field.
     */
    protected HttpHeaders headers = null;
    /**
     * Every request method except requestGetPrivateKey builds its request here. A call made before
     * injection fails with a NullPointerException, which the method's catch block turns into its
     * failure value.
     */
    protected TicketedHttpRequestFactory ticketedHttpRequestFactory = null;


    /**
     * Batch size for book uploads in doMediaUpload. Once this many files sit in the multipart
     * form, the form is sent and a new one is started. Uploads without a book name ignore this
     * limit and send everything in one request.
     */
    private static final int maxFilesToUpload = 10;

    /**
     * Rebuilds the header from whatever credentials are set at the time of the call. Calling it
     * again after changing the username or password replaces the previous header.
     */
    public void initialize() {
        headers = createSuperUserHeader(authUsername, authPassword);
    }

    // create super user authentication header
    protected HttpHeaders createSuperUserHeader(String username, String password) {
        // Produces a header named Authc whose value is the Base64 of "username:password". For
        // example, "user" and "pw" become "user:pw", which encodes to "dXNlcjpwdw==".
        HttpHeaders header = new HttpHeaders();

        // create authentication header
        String auth = username + ":" + password;
        // getBytes() with no argument uses the platform default charset, so non-ASCII credentials
        // can encode differently from one machine to another.
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
        String authHeader = new String(encodedAuth);

        header.set("Authc", authHeader);

        return header;
    }

    /**
     * Returns the server's batch list for the collection, or null when the request fails or the
     * body is missing. The isBook flag is added to the query only when true, so false and absent
     * look the same to the server.
     */
    public List<MediaBatch> requestGetMediaBatches(String collectionId, String username, boolean isBook) {

        HttpHeaders headers = new HttpHeaders();
        List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
        acceptableMediaTypes.add(MediaType.APPLICATION_XML);
        headers.setAccept(acceptableMediaTypes);
        headers.add("collectionId", collectionId);
        List<MediaBatch> mediaBatches = null;
        try{
            // Ids are appended without encoding, so they must contain only characters that are
            // valid in a query. For example, collectionId "7" with isBook true gives
            // "/uploaderwebservice/getMediaBatches?collectionId=7&isBook=true".
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/getMediaBatches?"
                    + "collectionId=" + collectionId + (isBook ? "&isBook=true" : ""), MediaBatchList.class);
            ResponseEntity<MediaBatchList> httpResponse = (ResponseEntity<MediaBatchList>) httpRequest.execute();

            MediaBatchList mbl = httpResponse.getBody();
            // An empty body makes this dereference throw. The catch below then leaves mediaBatches
            // null.
            mediaBatches = mbl.getMediaBatches();
        } catch (Exception e){
            e.printStackTrace();
        }

        return mediaBatches;
    }

    /**
     * Delegates with a null file name, which leaves the mediaFileName filter out of the query so
     * the whole batch is listed.
     */
    public List<InscribeMedia> requestGetMediasByBatch(String lunaCollectionId, String mediaBatchId) {

        List<InscribeMedia> toReturn = null;
        try{
            toReturn = requestGetMediasByBatch(lunaCollectionId, mediaBatchId, null);
        } catch (Exception e){
            e.printStackTrace();
        }

        return toReturn;
    }

    /**
     * Both overloads return null on failure, so callers cannot tell a failed call from a batch the
     * server reports as having no list.
     */
    public List<InscribeMedia> requestGetMediasByBatch(String lunaCollectionId, String mediaBatchId, String mediaFileName) {
        List<InscribeMedia> inscribeMedia = null;

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/"
                    + "getMediasByBatch?collectionId=" + lunaCollectionId + "&mediaBatchId=" + mediaBatchId
                    + (mediaFileName != null && StringUtils.isNotEmpty(mediaFileName) ? "&mediaFileName=" + mediaFileName : ""), InscribeMediaList.class);
            ResponseEntity<InscribeMediaList> httpResponse = (ResponseEntity<InscribeMediaList>) httpRequest.execute();

            InscribeMediaList ml = httpResponse.getBody();
            inscribeMedia = ml.getMedias();
        } catch (Exception e){
            e.printStackTrace();
        }

        return inscribeMedia;
    }

    // do a post. Pass a list of filenames can get metadata results for those
    public List<InscribeMediaRecord> requestGetMediasByFilenames(String lunaCollectionId, String mediaBatchId, String nameList, String fieldList) {
        // The file names and field list go in the POST form. The collection and batch ids travel
        // in the query string.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();

        // A null nameList sends no name filter at all. A non-null but blank one, such as "  ",
        // returns null immediately without contacting the server.
        if (nameList != null) {

            if (StringUtils.isBlank(nameList)) {
                return null;
            }

            form.add("nameList", nameList);
        }

        if (fieldList != null) {
            form.add("fieldList", fieldList);
        }

        InscribeMediaRecordList iml = null;
        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("uploaderwebservice/"
                    + "getRecordsByMediaFilenames?collectionId=" + lunaCollectionId + "&mediaBatchId=" + mediaBatchId, form, InscribeMediaRecordList.class);
            ResponseEntity<InscribeMediaRecordList> httpResponse = (ResponseEntity<InscribeMediaRecordList>) httpRequest.execute();
            iml = httpResponse.getBody();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an HTTP error raised by execute, returns null rather than an
            // empty list.
            return null;
        }

        return iml.getInscribeMediaRecords();
    }

    // Do a post. Pass a list of fieldnames so we only return metadata for those fields.
    // Returns a list of InscribeMediaRecords
    public List<InscribeMediaRecord> requestGetRecordsByBatch(String lunaCollectionId, String mediaBatchId,
                                                              String fieldList, int offset, int size, boolean isMediaOnly) {
        // Pages through a batch's records. The field list goes in the form, and paging is done
        // with offset and size in the query.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        if (fieldList != null) {
            form.add("fieldList", fieldList);
        }

        InscribeMediaRecordList recordList = null;
        try {
            // For example, offset 20, size 10 and isMediaOnly true append
            // "&offset=20&size=10&isMediaOnly=true". When isMediaOnly is false, the flag is left
            // out.
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/"
                    + "getRecordsByBatch?collectionId=" + lunaCollectionId + "&mediaBatchId=" + mediaBatchId
                    + "&offset=" + offset + "&size=" + size + (isMediaOnly ? "&isMediaOnly=true" : ""), form, InscribeMediaRecordList.class);
            ResponseEntity<InscribeMediaRecordList> httpResponse = (ResponseEntity<InscribeMediaRecordList>) httpRequest.execute();
            recordList = httpResponse.getBody();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return recordList.getInscribeMediaRecords();
    }

    /**
     * The element is posted as a form value alongside its ids, and the username goes to the
     * factory overload that takes one. The result is the batch as the server returns it after the
     * update, or null on failure.
     */
    public MediaBatch requestUpdateMediaBatchElement(String batchId, String collectionId, MediaBatchElement mbe, String username) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("batchId", batchId);
        form.add("collectionId", collectionId);
        form.add("mediaBatchElement", mbe);

        MediaBatch updatedMediaBatch = null;
        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/updateMediaBatchElement", form,
                    MediaBatch.class, username);
            ResponseEntity<MediaBatch> httpResponse = (ResponseEntity<MediaBatch>) httpRequest.execute();

            updatedMediaBatch = httpResponse.getBody();

        } catch (Exception e){
            e.printStackTrace();
        }

        return updatedMediaBatch;
    }

    // Finalize the elements batch and return list of InscribeMediaRecord objects representing all elements
    // that were in the batch
    public List<InscribeMediaRecord> requestFinalizeMediaBatchElement(String batchId, String collectionId, MediaBatchElement mbe, String username, String fieldList) {
        // Sends the same three parts as requestUpdateMediaBatchElement, plus an optional
        // fieldList. The returned records are the elements of the finalized batch.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("batchId", batchId);
        form.add("collectionId", collectionId);
        form.add("mediaBatchElement", mbe);
        if (fieldList != null) {
            form.add("fieldList", fieldList);
        }

        InscribeMediaRecordList updatedElementList = null;
        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/"
                    + "finalizeMediaBatchElement", form, InscribeMediaRecordList.class, username);
            ResponseEntity<InscribeMediaRecordList> httpResponse = (ResponseEntity<InscribeMediaRecordList>) httpRequest.execute();

            updatedElementList = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A list whose count is 0 is turned into null. Callers therefore get null both for an
        // empty result and for a failed request.
        if (updatedElementList != null && updatedElementList.getCount() > 0) {
            return updatedElementList.getInscribeMediaRecords();
        }

        return null;
    }

    /**
     * Success is judged only by the body. It must equal "1", ignoring case.
     * StringUtils.equalsIgnoreCase treats a null body as not equal, so a missing body returns
     * false.
     */
    public boolean requestDeleteMediaById(String collectionId, String mediaId) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("mediaId", mediaId);

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/deleteMediaById", form,
                    String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();
            String isSuccess = httpResponse.getBody();

            if (!StringUtils.equalsIgnoreCase(isSuccess, "1")) {
                return false;
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Delete supplemental from media
     *
     * @param collectionId
     * @param mediaId
     * @param supplId
     * @return
     */
    public boolean requestDeleteSupplById(String collectionId, String mediaId, String supplId) {
        // Same "1" body rule as requestDeleteMediaById. The supplemental id is sent together with
        // its media and collection ids.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("mediaId", mediaId);
        form.add("supplId", supplId);

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/deleteSupplById", form, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();
            String isSuccess = httpResponse.getBody();

            if (!StringUtils.equalsIgnoreCase(isSuccess, "1")) {
                return false;
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Delete mediabatch
     *
     * @param batchId
     * @param collectionId
     * @param entityName
     * @param deleteTarget
     * @return
     */
    public boolean requestDeleteMediaBatch(String batchId, String collectionId, String entityName, String deleteTarget) {
        // entityName and deleteTarget are form parts only when non-null, so the server can tell
        // "not given" from an empty string.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("batchId", batchId);
        if (entityName != null) {
            form.add("entityName", entityName);
        }
        if (deleteTarget != null) {
            form.add("deleteTarget", deleteTarget);
        }

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/deleteMediaBatch", form, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();
            String ignore = httpResponse.getBody();
            HttpStatus returnCode = httpResponse.getStatusCode();
            // Success is judged by status, not by body. Any status other than METHOD_FAILURE (420)
            // returns true. Only 420 leads to the LunaStatus logging and a false result.
            if (returnCode != HttpStatus.METHOD_FAILURE) {
                return true;
            }

            HttpHeaders responseHeaders = httpResponse.getHeaders();
            // LunaStatus is a custom response header. When it is absent, the failure is returned
            // without any log line.
            List<String> lunaStatus = responseHeaders.get("LunaStatus");
            if (lunaStatus != null) {
                logger.error("Error: return code: " + returnCode);
                for (String s : lunaStatus) {
                    logger.error("Luna Status: " + s);
                }
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Delete mediabatch elements
     *
     * @param batchId
     * @param batchElementId
     * @param lunaCollectionId
     * @return
     */
    public boolean requestDeleteMediaBatchElement(String batchId, String batchElementId, String lunaCollectionId, String username) {
        // Sends the same form as requestDeleteMediaBatch's id parts, and uses the same rule that
        // only a 420 status means failure.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", lunaCollectionId);
        form.add("batchId", batchId);
        form.add("batchElementId", batchElementId);

        try {
            TicketedHttpRequest httpRequest = null;

            // A null username picks the factory overload without a user. Otherwise the request is
            // built for that user.
            if (username == null) {
                httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/deleteMediaBatchElement", form, String.class);
            } else {
                httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/deleteMediaBatchElement", form, String.class, username);
            }

            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();
            String ignore = httpResponse.getBody();
            HttpStatus returnCode = httpResponse.getStatusCode();
            if (returnCode != HttpStatus.METHOD_FAILURE) {
                return true;
            }

            HttpHeaders responseHeaders = httpResponse.getHeaders();
            List<String> lunaStatus = responseHeaders.get("LunaStatus");
            if (lunaStatus != null) {
                logger.error("Error: return code: " + returnCode);
                for (String s : lunaStatus) {
                    logger.error("Luna Status: " + s);
                }
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The response body is taken as the new batch id. The result is null on failure and is not
     * checked for being numeric or non-empty.
     */
    public String requestCreateMediaBatch(String collectionId) {
        String newMediaBatchId = null;
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/createMediaBatch", form, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            newMediaBatchId = httpResponse.getBody();
        } catch (Exception e){
            e.printStackTrace();
        }

        return newMediaBatchId;
    }

    /**
     * Same contract as requestCreateMediaBatch, against the book batch endpoint.
     */
    public String requestCreateBookBatch(String collectionId) {
        String newMediaBatchId = null;
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/createBookBatch", form, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            newMediaBatchId = httpResponse.getBody();
        } catch (Exception e){
            e.printStackTrace();
        }

        return newMediaBatchId;
    }

    /**
     * The whole batch object is posted as a form value. The result is the server's updated copy,
     * or null on failure.
     */
    public MediaBatch requestUpdateMediaBatch(MediaBatch mb, String collectionId) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("mediaBatch", mb);
        MediaBatch updatedMediaBatch = null;

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/updateMediaBatch", form, MediaBatch.class);
            ResponseEntity<MediaBatch> httpResponse = (ResponseEntity<MediaBatch>) httpRequest.execute();

            updatedMediaBatch = httpResponse.getBody();
        } catch (Exception e){
            // Logs through commons-logging as well as printing the stack trace, so this failure
            // also shows up in the application log.
            logger.error(e);
            e.printStackTrace();
        }

        return updatedMediaBatch;
    }

    /**
     * Fetches one batch, with the ids sent in the query. The request is built for the given
     * username. The result is null on failure.
     */
    public MediaBatch requestGetMediaBatchById(String mediaBatchId, String collectionId, String username) {
        HttpHeaders headers = new HttpHeaders();
        List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
        acceptableMediaTypes.add(MediaType.APPLICATION_XML);
        headers.setAccept(acceptableMediaTypes);
        headers.add("mediaBatchId", mediaBatchId);
        headers.add("collectionId", collectionId);

        MediaBatch mb = null;
        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/getMediaBatchById?"
                    + "mediaBatchId=" + mediaBatchId + "&collectionId=" + collectionId, MediaBatch.class, username);
            ResponseEntity<MediaBatch> httpResponse = (ResponseEntity<MediaBatch>) httpRequest.execute();

            mb = httpResponse.getBody();
        } catch (Exception e){
            e.printStackTrace();
        }

        return mb;
    }

    // add the ImageResFileList files that will be uploaded
    // returns the new media as given back by the server
    public Media requestAddMediaFilesData(String mediaBatchId, String collectionId, ImageResFileList imageResFileList, String username) {
        // Registers the file list of one media item before its files are uploaded. The returned
        // Media is what the server created, and callers likely need its id for the later metadata
        // and save calls.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("batchId", mediaBatchId);
        form.add("imageResFileList", imageResFileList);
        Media newMedia = null;

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/addMediaFilesData", form, Media.class, username);
            ResponseEntity<Media> httpResponse = (ResponseEntity<Media>) httpRequest.execute();

            // The body is kept even when the status is METHOD_FAILURE. In that case the status
            // only adds log lines, so a non-null result alone does not prove success.
            newMedia = httpResponse.getBody();

            HttpStatus returnCode = httpResponse.getStatusCode();
            if (returnCode == HttpStatus.METHOD_FAILURE) {
                HttpHeaders responseHeaders = httpResponse.getHeaders();
                List<String> lunaStatus = responseHeaders.get("LunaStatus");
                if (lunaStatus != null) {
                    logger.error("Error: return code: " + returnCode);
                    for (String s : lunaStatus) {
                        logger.error("Luna Status: " + s);
                    }
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return newMedia;
    }

    /**
     * uploadResponseJson is serialized before the try block. A null argument therefore throws a
     * NullPointerException to the caller instead of returning false.
     */
    public boolean requestAddMetadata(String mediaId, String collectionId, JSONObject uploadResponseJson, String username) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("mediaId", mediaId);
        form.add("uploadResponseJson", uploadResponseJson.toString());

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/addMetadata", form, String.class, username);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            HttpStatus returnCode = httpResponse.getStatusCode();
            // Only 201 CREATED counts as success. A 200 OK returns false, and other statuses also
            // log any LunaStatus values.
            if (returnCode == HttpStatus.CREATED) {
                return true;
            } else if (returnCode != null) {
                HttpHeaders responseHeaders = httpResponse.getHeaders();
                List<String> lunaStatus = responseHeaders.get("LunaStatus");
                if (lunaStatus != null) {
                    logger.error("Error: return code: " + returnCode);
                    for (String s : lunaStatus) {
                        logger.error("Luna Status: " + s);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    // returns metadata in JSON object form as key-value pairs
    public String requestGetMetadata(String mediaId, String collectionId) {
        // Returns the raw JSON text from the server without parsing it, or null on failure.
        String jsonString = null;
        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/getMetadata?"
                    + "mediaId=" + mediaId + "&collectionId=" + collectionId, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            jsonString = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * supplFileName is appended without encoding, so names with spaces, '&' or '#' change the
     * query that is sent.
     */
    public String requestGetSupplMetadata(String mediaId, String collectionId, String supplFileName) {
        String jsonString = null;
        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/getSupplMetadata?"
                    + "mediaId=" + mediaId + "&collectionId=" + collectionId
                    + "&supplFileName=" + supplFileName, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            jsonString = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    // saves the media to the editor
    public boolean requestSaveMediaToEditor(String batchId, String collectionId, String currentMediaId,
                                            boolean isMediaAutoEnabled, String username, int referenceImageOption) {
        // Booleans and ints are turned into strings so every form part is text. For example,
        // referenceImageOption 2 goes as "2" and true as "true".
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("mediaId", currentMediaId);
        form.add("batchId", batchId);
        form.add("mediaAutoEnabled", String.valueOf(isMediaAutoEnabled));
        form.add("refImageOption", String.valueOf(referenceImageOption));

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/saveMediaToEditor", form, String.class, username);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();
            String isSuccess = httpResponse.getBody();

            // Uses the same body rule as the delete calls. Only "1", ignoring case, is success.
            if (!StringUtils.equalsIgnoreCase(isSuccess, "1")) {
                return false;
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Gets the list of collections
    public CollectionList requestGetCollectionList() {
        // Unlike the other getters, a 5xx server error is logged with its status and LunaStatus
        // header and then rethrown. Every other exception is printed and null is returned.
        CollectionList cl = null;

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice" +
                    "/listCollections", CollectionList.class);
            ResponseEntity<CollectionList> httpResponse = (ResponseEntity<CollectionList>) httpRequest.execute();

            cl = httpResponse.getBody();
        } catch (HttpServerErrorException hse){
            cl = new CollectionList();
            // The status code, status text and LunaStatus values are joined into one error line
            // before the exception leaves the method.
            logger.error(hse.getStatusCode() + " " + hse.getStatusText() + hse.getResponseHeaders().get("LunaStatus"));
            throw hse;
        } catch (Exception e){
            e.printStackTrace();
        }

        return cl;
    }

    // Get the collection instance based on the id
    public Collection requestGetCollectionById(String collectionId) {
        // Returns the deserialized Collection, or null on failure.
        Collection col = null;
        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/"
                    + "getCollectionById?collectionId=" + collectionId, Collection.class);
            ResponseEntity<Collection> httpResponse = (ResponseEntity<Collection>) httpRequest.execute();

            col = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return col;
    }

    // Get the collection name based on the id
    public String requestGetCollectionName(String collectionId) {
        // Returns the body text as the name, or null on failure.
        String colName = null;
        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/"
                    + "getCollectionName?collectionId=" + collectionId, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            colName = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return colName;
    }

    // Check that the files exist based on the full paths specified at spsUrl
    public boolean requestFileExistCheck(ImageResFileList imageResFileList, String collectionId, int batchId) {
        // Posts the file list to the file receiver's verify endpoint, with collection and batch in
        // the path. Only an Integer body of 1 is success. A null body throws on intValue, and that
        // is caught and returned as false.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("imageResFileList", imageResFileList);

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("uploaderfilereceiver/server/"
                    + "upload/verify/" + collectionId + "/" + batchId, form, Integer.class);
            ResponseEntity<Integer> httpResponse = (ResponseEntity<Integer>) httpRequest.execute();

            Integer testPassed = httpResponse.getBody();

            if (testPassed.intValue() != 1) {
                return false;
            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes in a ImageResFileList containing all file names corresponding to
     * a single InscribeMedia's assets, then uploads them.
     *
     * @param imageResFileList
     * @param collectionId
     * @param batchId
     * @return
     */
    public boolean doMediaUpload(ImageResFileList imageResFileList, String collectionId, String batchId, String username) {
        // Passes a null book name, so the files go up in a single request with no batching.
        return doMediaUpload(imageResFileList, collectionId, batchId, null, username);
    }

    /**
     * Uploads the local files named by the list's spsUrl values as one or more multipart requests
     * to the batch's upload endpoint. Returns true when every request answers "1", or when nothing
     * needed uploading.
     */
    public boolean doMediaUpload(ImageResFileList imageResFileList, String collectionId, String batchId, String bookName, String username) {
        try{
            // Every request starts with collectionId and batchId text parts. The StringBody
            // constructor declares UnsupportedEncodingException, which is why the outer catch
            // exists.
            MultipartEntity multiPartEntity = new MultipartEntity();
            multiPartEntity.addPart("collectionId", new StringBody(collectionId));
            multiPartEntity.addPart("batchId", new StringBody(batchId));

            if (StringUtils.isNotEmpty(bookName)) {
                multiPartEntity.addPart("bookName", new StringBody(bookName));
            }

            String isSuccess = null;
            logger.info("Total files to be uploaded " + imageResFileList.getCount());
            int filesAddedToForm = 0; // number of files actually added to the form; not the same as number to read from the list

            // Never reset, not even when a book batch is flushed, so at most one JP2 file is sent
            // per call no matter how many the list holds.
            boolean isJp2kAdded = false;

            for (int i = 0; i < imageResFileList.getCount(); i++) {
                // A file is skipped before any other check when three things hold together: its
                // path ends in ".book", its format is BOOK and its resolution size is 3 or more. A
                // BOOK ".book" file of size 2 still goes up under "Size2".
                if (imageResFileList.getImageResFiles().get(i).getSpsUrl().endsWith(".book")
                        && "BOOK".equals(imageResFileList.getImageResFiles().get(i).getFormat())
                        && imageResFileList.getImageResFiles().get(i).getResolutionSize() >= 3) {
                    // skip BOOK format .book files of resolution size 3 and up
                    continue;
                }

                // spsUrl is read as a local file path. Paths that do not exist are passed over
                // silently and do not count toward the batch limit.
                File uploadingFile = new File(imageResFileList.getImageResFiles().get(i).getSpsUrl());

                if (uploadingFile.exists()) {
                    FileBody fileBody = new FileBody(uploadingFile, "application/octect-stream");
                    // the directory name is built from the resolution size unless the format calls for another one
                    String dirName = "Size" + imageResFileList.getImageResFiles().get(i).getResolutionSize();
                    // The first JP2 file becomes part "JP2K". Any later JP2 entry is skipped and
                    // does not count as added.
                    if ("JP2".equals(imageResFileList.getImageResFiles().get(i).getFormat())) {
                        // only a single JP2 file is added to the form
                        if (isJp2kAdded) {
                            continue;
                        }
                        dirName = "JP2K";
                        isJp2kAdded = true;
                    } else if ("SOURCE".equals(imageResFileList.getImageResFiles().get(i).getFormat())) {
                        dirName = "SOURCE";
                    } else if ("AUDIO".equals(imageResFileList.getImageResFiles().get(i).getFormat())) {
                        dirName = "AUDIO";
                    } else if ("AUDIO".equals(imageResFileList.getImageResFiles().get(i).getFormat())
                            || "VIDEO".equals(imageResFileList.getImageResFiles().get(i).getFormat())
                            || "MISC".equals(imageResFileList.getImageResFiles().get(i).getFormat())
                            || ("BOOK".equals(imageResFileList.getImageResFiles().get(i).getFormat())
                            && imageResFileList.getImageResFiles().get(i).getResolutionSize() >= 3)) {
                        dirName = imageResFileList.getImageResFiles().get(i).getFormat();
                    }

                    logger.info("file = " + imageResFileList.getImageResFiles().get(i).getSpsUrl() + ", dirName = " + dirName);
                    logger.info("format = " + imageResFileList.getImageResFiles().get(i).getFormat());

                    // Several files can share one part name, such as two "Size2" files, and each
                    // becomes its own part.
                    multiPartEntity.addPart(dirName, fileBody);
                    filesAddedToForm++;

                    // Batching applies only when a book name is given. For example, 23 eligible
                    // files produce a request after the 10th and the 20th, and a final request
                    // with the remaining 3.
                    if (StringUtils.isNotEmpty(bookName)) {
                        if (filesAddedToForm >= maxFilesToUpload) {
                            try {
                                TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildMultiPartRequest("/uploaderfilereceiver/server/"
                                        + "file/upload/" + batchId, multiPartEntity, username);
                                // A reply other than "1" stops the loop and returns false. Files
                                // after that point are not sent, and nothing is done about batches
                                // already accepted.
                                isSuccess = httpRequest.executeMultipartRequest();
                                if (isSuccess == null || !isSuccess.equalsIgnoreCase("1")) {
                                    return false;
                                }

                                logger.info("uploading **** " + maxFilesToUpload + " of  files");

                                // Each new form carries the same collection, batch and book text
                                // parts, so every request stands on its own. The counter restarts
                                // at zero.
                                multiPartEntity = new MultipartEntity();
                                multiPartEntity.addPart("collectionId", new StringBody(collectionId));
                                multiPartEntity.addPart("batchId", new StringBody(batchId));
                                multiPartEntity.addPart("bookName", new StringBody(bookName));
                                filesAddedToForm = 0;

                            } catch (Exception e) {
                                logger.error("Error while uploading files to Library", e);
                                return false;
                            }
                        }
                    }
                }
            }
            // When the count of eligible files is an exact multiple of the batch size, for example
            // 20, the last batch has already been sent. Nothing is left here, and the method
            // returns true without another request.
            if (filesAddedToForm > 0) {
                try {
                    logger.info("uploading **** " + filesAddedToForm + " of files");
                    TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildMultiPartRequest("/uploaderfilereceiver/server/"
                            + "file/upload/" + batchId, multiPartEntity, username);
                    isSuccess = httpRequest.executeMultipartRequest();

                    if (isSuccess == null || !isSuccess.equalsIgnoreCase("1")) {
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                // nothing was added, but that isn't an error
                return true;
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return true;
        }
    }

    // Upload supplementals. Each file's path is used as its form part name
    public boolean doSupplementalUpload(List<File> supplFileList, String collectionId, String srcMediaId, String username) {
        // Sends all existing files in one multipart request to the supplemental upload endpoint of
        // the source media. It has no batching and no JP2 or format rules.
        try {
            MultipartEntity multiPartEntity = new MultipartEntity();
            multiPartEntity.addPart("collectionId", new StringBody(collectionId));
            multiPartEntity.addPart("srcMediaId", new StringBody(srcMediaId));

            String isSuccess = null;
            logger.info("Total files to be uploaded " + supplFileList.size());
            int filesAddedToForm = 0;
            for (int i = 0; i < supplFileList.size(); i++) {
                File uploadingFile = supplFileList.get(i);

                if (uploadingFile.exists()) {
                    FileBody fileBody = new FileBody(uploadingFile, "application/octect-stream");
                    // The part name is the path exactly as held by the File, relative or absolute.
                    // The server receives that path, not just the file name.
                    multiPartEntity.addPart(uploadingFile.getPath(), fileBody);
                    filesAddedToForm++;
                }
            }
            if (filesAddedToForm > 0) {
                try {
                    logger.info("uploading **** " + filesAddedToForm + " of files");
                    TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildMultiPartRequest("/uploaderfilereceiver/server/"
                            + "suppl/upload/" + srcMediaId, multiPartEntity, username);
                    // Uses the same reply rule as doMediaUpload. Only "1", ignoring case, returns
                    // true.
                    isSuccess = httpRequest.executeMultipartRequest();

                    if (isSuccess == null || !isSuccess.equalsIgnoreCase("1")) {
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    logger.error("Error in doSupplementalUpload(..)!", e);
                    return false;
                }
            } else {
                // nothing was added, but that isn't an error
                return true;
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return true;
        }
    }

    // Takes a list of data files, one or more per batch, and
    // imports the data/metadata. Actually a list of File objects is being sent, not a list of file names.
    // The batchId is passed so the same batch can be reused across calls
    public int doDataUpload(List<File> dataFileList, String collectionId, String batchId, boolean isRecordAutoEnabled, String username) {
        // Returns the record count the server reports for the import, or 0 on any failure. A
        // result of 0 therefore cannot be told apart from an import that created no records.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        String formKey = "file";
        form.add("collectionId", collectionId);
        form.add("batchId", batchId);
        form.add("recordAutoEnabled", String.valueOf(isRecordAutoEnabled));

        // build the form body. Every file is its own form part
        for (int i = 0; i < dataFileList.size(); i++) {
            FileSystemResource resource = new FileSystemResource(dataFileList.get(i));
            // The part names are numbered by position. For example, three files become parts
            // "file0", "file1" and "file2".
            form.add(formKey + i, resource);
        }

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderfilereceiver/"
                    + "file/data/upload/" + batchId, form, String.class, username);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            String recordCount = httpResponse.getBody();
            // isNumeric rejects "-1" and "4.2", and both become 0. An empty body passes isNumeric
            // but fails parseInt, as does a value too large for an int. Both throw, are caught
            // below, and return 0.
            if (recordCount == null || !StringUtils.isNumeric(recordCount)) {
                return 0;
            }
            return Integer.parseInt(recordCount);
        } catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Uploads a mappings file for a mediabatch
     *
     * @param mappingFile
     * @param collectionId
     * @param batchId
     * @param linkOption
     * @param linkField
     * @return
     */
    public int doMappingsUpload(File mappingFile, String collectionId, String batchId, int linkOption, String linkField) {
        // Returns 1 whenever execute completes, without looking at status or body, and 0 when it
        // throws. The link option and field go as text parts beside the mapping file.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();

        form.add("collectionId", collectionId);
        form.add("batchId", batchId);
        form.add("autoLinkOption", String.valueOf(linkOption));
        form.add("autoLinkField", linkField);
        form.add("file", new FileSystemResource(mappingFile));

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderfilereceiver/"
                    + "file/upload/mappings", form, String.class);

            httpRequest.execute();
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Takes a list of authority data files, one or more per batch, and
    // imports the data. Actually a list of File objects is being sent, not a list of file names.
    // The batchId is passed so the same batch can be reused across calls
    public int doAuthorityUpload(List<File> dataFileList, String collectionId, String batchId, String authorityName, String username) {
        // Same shape as doDataUpload: numbered "file" parts, the authority name as a text part,
        // and the numeric body as the result with 0 for anything else.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        String formKey = "file";
        form.add("collectionId", collectionId);
        form.add("batchId", batchId);
        form.add("authorityName", authorityName);

        // build the form body. Every file is its own form part
        for (int i = 0; i < dataFileList.size(); i++) {
            FileSystemResource resource = new FileSystemResource(dataFileList.get(i));
            form.add(formKey + i, resource);
        }

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderfilereceiver/"
                    + "file/authority/upload/" + batchId, form, String.class, username);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            String recordCount = httpResponse.getBody();
            // Uses the same count rules as doDataUpload. Null, non-digit and overflowing bodies
            // all end as 0.
            if (recordCount == null || !StringUtils.isNumeric(recordCount)) {
                return 0;
            }
            return Integer.parseInt(recordCount);
        } catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }

    // recordToMediaMappings maps a record key to the media filenames linked to it
    public boolean requestSaveMediaMappings(Map<String, String> recordToMediaMappings, String collectionId, String batchId, String username) {
        // The record-to-media map is wrapped in StringMap so it can be posted as one form value.
        // Success requires the body "1", ignoring case.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("batchId", batchId);
        form.add("recordToMediaMappings", new StringMap(recordToMediaMappings));

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/"
                    + "saveMediaMappings", form, String.class, username);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();
            String isSuccess = httpResponse.getBody();

            if (isSuccess == null || !isSuccess.equalsIgnoreCase("1")) {
                return false;
            }
            return true;

        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    // Get the tag-name pairs for all fields relevant to the current collection
    public LinkedHashMap<String, String> requestGetFieldList(String collectionId, boolean includeIndependentFields) {
        // Returns the server's field map, or null when the request fails. The body is fetched
        // first and converted in a second step, so each step fails to null on its own.
        StringMap sl = null;

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/fieldList?"
                    + "collectionId=" + collectionId + "&includeIndependentFields=" + includeIndependentFields, StringMap.class);
            ResponseEntity<StringMap> httpResponse = (ResponseEntity<StringMap>) httpRequest.execute();

            sl = httpResponse.getBody();
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (sl == null) {
                return null;
            }
            // The cast assumes getFieldMap returns a LinkedHashMap, which keeps the server's field
            // order. Any other map type throws ClassCastException, which the catch turns into
            // null.
            return (LinkedHashMap<String, String>) sl.getFieldMap();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    // Renames the batch in the given collection
    public boolean requestChangeBatchName(String newBatchName, String collectionId, String batchId) {
        // Success requires a non-null body of "1", ignoring case. Everything else, including
        // exceptions, returns false.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("batchName", newBatchName);
        form.add("collectionId", collectionId);
        form.add("batchId", batchId);

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/changeBatchName", form, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            String isSuccess = httpResponse.getBody();

            if (isSuccess == null || !isSuccess.equalsIgnoreCase("1")) {
                return false;
            }
            return true;

        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    // Get json for a single record.
    // A bit different from the other get methods in that we return json so the js can parse it
    public String requestGetRecordById(String collectionId, String recordId) {
        // Returns the record's JSON text unparsed, or null on failure.
        String jsonString = null;
        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/getRecordById?"
                    + "collectionId=" + collectionId + "&recordId=" + recordId, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            jsonString = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    // Delete the record. Media files are not deleted by this call
    public boolean requestDeleteRecordById(String collectionId, String recordId) {
        // Success requires the body "1", ignoring case. A null body is handled by StringUtils and
        // gives false.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("recordId", recordId);

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/deleteRecordById", form, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            String isSuccess = httpResponse.getBody();
            if (!StringUtils.equalsIgnoreCase(isSuccess, "1")) {
                return false;
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Do auto linking
     *
     * @param collectionId
     * @param autoLinkOption
     * @param autoLinkField
     * @param batchId
     * @return
     */
    public boolean requestAutoLinking(String collectionId, int autoLinkOption, String autoLinkField, String batchId) {

        // Every form part is always sent. Missing values are normalized instead of left out, so
        // the server always receives both link settings.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("batchId", batchId);

        // Zero or negative options are all sent as "0". For example, -1 becomes "0" and 2 becomes
        // "2".
        if (autoLinkOption > 0) {
            form.add("autoLinkOption", String.valueOf(autoLinkOption));
        } else {
            form.add("autoLinkOption", "0");
        }

        if (autoLinkField == null) {
            form.add("autoLinkField", "");
        } else {
            form.add("autoLinkField", autoLinkField);
        }

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/doAutoLinking", form, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            HttpStatus returnCode = httpResponse.getStatusCode();
            // Only 201 CREATED is success. Other statuses return false after logging any
            // LunaStatus values.
            if (returnCode == HttpStatus.CREATED) {
                return true;
            } else if (returnCode != null) {
                HttpHeaders responseHeaders = httpResponse.getHeaders();
                List<String> lunaStatus = responseHeaders.get("LunaStatus");
                if (lunaStatus != null) {
                    logger.error("Error: return code: " + returnCode);
                    for (String s : lunaStatus) {
                        logger.error("Luna Status: " + s);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // gets media + records counts for specified batchId
    public int requestGetMediaResultCountByBatchId(String mediaBatchId, String collectionId) {
        // Returns the count from a plain-text body, or 0 when the request fails. A null body fails
        // isNumeric and gives 0. An empty body passes isNumeric, then throws in parseInt and is
        // caught as 0.
        try {
            // Proper form of request: .../uploaderwebservice/getMediaResultCountByBatchId?mediaBatchId=1&collectionId=506908071
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("uploaderwebservice/getMediaResultCountByBatchId?"
                    + "mediaBatchId=" + mediaBatchId + "&collectionId=" + collectionId, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            String count = httpResponse.getBody();

            if (!StringUtils.isNumeric(count)) {
                return 0;
            }

            return Integer.parseInt(count);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // gets only records count for specified batchId
    public int requestGetRecordCountByBatchId(String mediaBatchId, String collectionId) {

        // Same parsing rules as requestGetMediaResultCountByBatchId, against the record-only count
        // endpoint.
        try {

            // Proper form of request: .../uploaderwebservice/getRecordCountByBatchId?mediaBatchId=1&collectionId=506908071
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("uploaderwebservice/getRecordCountByBatchId?"
                    + "mediaBatchId=" + mediaBatchId + "&collectionId=" + collectionId, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            String count = httpResponse.getBody();

            if (!StringUtils.isNumeric(count)) {
                return 0;
            }

            return Integer.parseInt(count);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Requests the private key from the editor, retrying until it validates
    public String requestGetPrivateKey(String clearText) {

        // Starts empty so that, if the loop ends on the attempt limit, the last body received is
        // what gets returned.
        String privateKey = ""; // initialize
        boolean isPrivateKeyValid = false;
        // The clear text is encrypted with the shared secret key. The reply is later checked
        // against that same clear text and key.
        String requestString = PasswordEncryptUtils.encrypt(clearText, sharedSecretKey, null);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("requestString", requestString);
        form.add("algorithm", "PBEWithMD5AndDES");
        // A local variable that hides the header field. Setting multipart/form-data makes
        // RestTemplate write the form map as a multipart body.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(new MediaType("multipart", "form-data"));
        // The same request entity is reused for every attempt, so each retry sends the identical
        // encrypted string.
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
        int n = 0;
        // Tries until the reply validates, at most 10 times. If all 10 replies are invalid, the
        // last invalid body is returned rather than null, so callers cannot treat a non-null
        // result as a valid key.
        while (isPrivateKeyValid == false) {
            try {
                // editorUrl is joined to the path with no separator added, so it must already end
                // in '/'.
                ResponseEntity<String> httpResponse = restTemplate.exchange(editorUrl + "uploaderwebservice/getPrivateKey", HttpMethod.POST, request, String.class);
                privateKey = httpResponse.getBody();
                isPrivateKeyValid = UploaderSecurityService.isPrivateKeyValid(privateKey, clearText, sharedSecretKey);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends the retries at once with null. The attempt counter is not
                // consulted.
                return null; // if the pipe is down just exit
            }

            // n counts finished attempts. The tenth invalid reply brings it to 10, and the loop
            // stops there.
            if (++n >= 10) // don't query more than 10 times just in case something  went wrong
            {
                break;
            }
        }

        return privateKey;
    }

    /**
     * Get final allowed file types for current user
     *
     * @param username
     * @return
     */
    public String requestAllowedFileExtensions(String username) {
        // The username is appended without encoding. The result is the body text, or null on
        // failure.
        String fileExtensions = null;

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("uploaderwebservice/file/extensions/allowed?"
                    + "username=" + username, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            fileExtensions = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileExtensions;
    }

    /**
     * Get the import status of files. If nameList is not
     * set the status is requested for the whole batch
     *
     * @param mediaBatchId
     * @param nameList
     * @return
     */
    public List<FileImportStatus> requestFileImportStatus(String mediaBatchId, String nameList) {
        // A blank name list returns null without contacting the server. A null one sends only the
        // batch id.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();

        if (nameList != null) {

            if (StringUtils.isBlank(nameList)) {
                return null;
            }

            form.add("fileNames", nameList);
        }
        form.add("batchId", mediaBatchId);

        FileImportStatusList statusList = null;

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/fileimport/status", form,
                    FileImportStatusList.class);
            ResponseEntity<FileImportStatusList> httpResponse = (ResponseEntity<FileImportStatusList>) httpRequest.execute();

            // The body is kept even when the status is METHOD_FAILURE. That status only adds log
            // lines.
            statusList = httpResponse.getBody();

            HttpStatus returnCode = httpResponse.getStatusCode();
            if (returnCode == HttpStatus.METHOD_FAILURE) {
                HttpHeaders responseHeaders = httpResponse.getHeaders();
                List<String> lunaStatus = responseHeaders.get("LunaStatus");
                if (lunaStatus != null) {
                    logger.error("Error: return code: " + returnCode);
                    for (String s : lunaStatus) {
                        logger.error("Luna Status: " + s);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns null both on failure and when the server sends no body.
        if (statusList == null) {
            return null;
        }

        return statusList.getFileImportStatusList();
    }

    /**
     * Get log file for data import
     *
     * @param collectionId
     * @param batchId
     * @param logDirPath
     * @return
     */
    public String requestDataImportLog(String collectionId, String batchId, String logDirPath) {
        // Downloads the batch's import log into logDirPath under the name the server gives, and
        // returns the saved file's absolute path. Returns null on any failure, including a name
        // that would land outside the directory.
        File downloadFile = null;

        try {
            HttpHeaders headers = new HttpHeaders();
            // The list is built with double-brace initialization: an anonymous ArrayList subclass
            // whose initializer adds the single media type. These headers go to execute(headers)
            // to ask for raw bytes.
            headers.setAccept(new ArrayList<MediaType>() {
                {
                    add(MediaType.APPLICATION_OCTET_STREAM);
                }
            });

            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("uploaderfilereceiver/file/upload/data/log/"
                    + "collectionId/" + collectionId + "/batchId/" + batchId, byte[].class);
            ResponseEntity<byte[]> httpResponse = (ResponseEntity<byte[]>) httpRequest.execute(headers);

            // For example, "attachment; filename=batch39.log" yields "batch39.log". Quotes are not
            // stripped, so filename="a.log" yields a name that includes both quote characters.
            String filename = extractFilenameFromContentDisposition(httpResponse.getHeaders().get(HttpHeaders.CONTENT_DISPOSITION));
            downloadFile = new File(logDirPath, filename);
            // Both paths are canonicalized, which resolves ".." segments and symbolic links before
            // they are compared. Resolving "." gives the directory itself.
            File logDir = new File(logDirPath, ".").getCanonicalFile();
            File canonicalDownloadFile = downloadFile.getCanonicalFile();
            // For example, "../x.log" resolves to the parent directory and is rejected. A name
            // that resolves to the directory itself, such as ".", is rejected too. Either way the
            // IOException is caught and null is returned.
            if (!canonicalDownloadFile.toPath().startsWith(logDir.toPath())
                    || canonicalDownloadFile.equals(logDir)) {
                throw new IOException("Log file name resolves outside of log directory: " + filename);
            }
            // try-with-resources closes the stream even when the write throws.
            try (FileOutputStream outputStream = new FileOutputStream(downloadFile)) {
                outputStream.write(httpResponse.getBody());
            }

            return downloadFile.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Checks whether data import log exists for specified batch
     *
     * @param collectionId
     * @param batchId
     * @return
     */
    public boolean checkDataImportLogExists(String collectionId, String batchId) {
        // Only 202 ACCEPTED returns true. Every other status returns false, as do 4xx client
        // errors raised as HttpClientErrorException, which are dropped without a stack trace.
        try {
            // Proper form of request: .../uploaderfilereceiver/file/upload/data/logs/existing/collectionId/506908071/batchId/39
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderfilereceiver/file/upload/data/logs/existing/collectionId/"
                            + collectionId + "/batchId/" + batchId, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            HttpStatus returnCode = httpResponse.getStatusCode();
            if (returnCode == HttpStatus.ACCEPTED) {
                return true;
            }

            if (returnCode != HttpStatus.METHOD_FAILURE) {
                return false;
            }

        } catch (HttpClientErrorException he) {
            return false;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Request linking a media file
     *
     * @param filename
     * @param collectionId
     * @param linkOption
     * @param linkField
     * @param batchId
     * @param username
     * @return
     */
    // Method returns number of links created for filename
    public int requestSingleMediaLinking(String filename, String collectionId, int linkOption,
                                         String linkField, String batchId, String username) {

        // Returns the number of links the server reports for one file. A null file name returns 0
        // without any request.
        int toReturn = 0;

        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("batchId", batchId);

        if (filename != null) {

            form.add("filename", filename);

            // Options of zero or below are sent as "0", and a null link field as an empty string,
            // the same as in requestAutoLinking.
            if (linkOption > 0) {
                form.add("linkOption", String.valueOf(linkOption));
            } else {
                form.add("linkOption", "0");
            }

            if (linkField == null) {
                form.add("linkField", "");
            } else {
                form.add("linkField", linkField);
            }

            try {
                TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/links", form, String.class, username);
                ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

                HttpStatus returnCode = httpResponse.getStatusCode();
                // Only 201 CREATED carries a link count, read from the numOfLinks header. Any
                // other status returns 0 after logging LunaStatus.
                if (returnCode == HttpStatus.CREATED) {

                    HttpHeaders responseHeaders = httpResponse.getHeaders();
                    List<String> numOfLinks = responseHeaders.get("numOfLinks");
                    if (numOfLinks != null) {
                        // When the header has several values, the last one that parses wins. For
                        // example, ["3", "x"] returns 3, because "x" fails and is ignored.
                        for (String s : numOfLinks) {
                            logger.debug("Number of links for [" + filename + "]: " + s);
                            try {
                                toReturn = Integer.parseInt(s);
                            } catch (Exception ignore) {
                                // Do nothing. Might be a different response message
                            }
                        }
                    }

                    return toReturn;

                } else if (returnCode != null) {
                    HttpHeaders responseHeaders = httpResponse.getHeaders();
                    List<String> lunaStatus = responseHeaders.get("LunaStatus");
                    if (lunaStatus != null) {
                        logger.error("Error: return code: " + returnCode);
                        for (String s : lunaStatus) {
                            logger.error("Luna Status: " + s);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return toReturn;
        }

        return toReturn;
    }

    /**
     * Get authority records matching name like
     *
     * @param lunaCollectionId
     * @param batchId
     * @param entityTypeName
     * @param fieldList
     * @return
     */
    public List<InscribeMediaRecord> requestGetAuthoritiesByName(String lunaCollectionId, String batchId, String entityTypeName, String fieldList) {

        // The ids go in the query. The optional field list and entity type are form parts, sent
        // only when non-null.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();

        if (fieldList != null) {
            form.add("fieldList", fieldList);
        }

        if (entityTypeName != null) {
            form.add("entityTypeName", entityTypeName);
        }

        InscribeMediaRecordList recordList = null;
        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/"
                    + "authoritiesByName?collectionId=" + lunaCollectionId + "&batchId=" + batchId, form, InscribeMediaRecordList.class);
            ResponseEntity<InscribeMediaRecordList> httpResponse = (ResponseEntity<InscribeMediaRecordList>) httpRequest.execute();

            recordList = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The body is dereferenced outside the try block, so a response without a body throws a
        // NullPointerException to the caller instead of returning null.
        return recordList.getInscribeMediaRecords();
    }

    /**
     * Get the authority list of the collection as a map
     *
     * @param lunaCollectionId
     * @param batchId
     * @return
     */
    public LinkedHashMap<String, String> requestGetAuthorityList(String lunaCollectionId, String batchId) {

        // The batch id is optional. When it is null, the whole collection's authority list is
        // requested.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        StringMap sl = null;

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/"
                    + "authorityList?collectionId=" + lunaCollectionId + (batchId != null ? "&batchId=" + batchId : ""), StringMap.class);
            ResponseEntity<StringMap> httpResponse = (ResponseEntity<StringMap>) httpRequest.execute();

            sl = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (sl == null) {
                return null;
            }
            // Like requestGetFieldList, the result depends on the returned map being a
            // LinkedHashMap. Otherwise the cast fails and null is returned.
            return (LinkedHashMap<String, String>) sl.getFieldMap();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Get tag-name pairs for fields of the specified authority
     *
     * @param lunaCollectionId
     * @param authorityName
     * @return
     */
    public LinkedHashMap<String, String> requestGetAuthorityFields(String lunaCollectionId, String authorityName) {
        StringMap sl = null;

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/"
                    + "authorityFieldList?collectionId=" + lunaCollectionId + "&authorityName=" + URLEncoder.encode(authorityName, "UTF-8"), StringMap.class);
            ResponseEntity<StringMap> httpResponse = (ResponseEntity<StringMap>) httpRequest.execute();

            sl = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (sl == null) {
                return null;
            }

            return (LinkedHashMap<String, String>) sl.getFieldMap();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Create mediabatch for authorities
     *
     * @param lunaCollectionId
     * @param authorityName
     * @return
     */
    public String requestCreateAuthorityBatch(String lunaCollectionId, String authorityName) {

        // Returns the body as the new authority batch id, or null on failure. The collection id is
        // sent in both the query and the form.
        String newBatchId = null;
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", lunaCollectionId);


        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/authorityBatches?"
                    + "collectionId=" + lunaCollectionId + "&authorityName=" + UriUtils.encodeFragment(authorityName, "UTF-8"), form, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            newBatchId = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newBatchId;
    }

    /**
     * Get mediabatches for authority
     *
     * @param lunaCollectionId
     * @param authorityName
     * @param username
     * @return
     */
    public List<MediaBatch> requestGetAuthorityBatches(String lunaCollectionId, String authorityName, String username) {

        List<MediaBatch> mediaBatches = null;
        try {
            // Same path and encoding as requestCreateAuthorityBatch, but as a GET that returns the
            // batches. The result is null on failure or when the body is missing.
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/authorityBatches?"
                    + "collectionId=" + lunaCollectionId + "&authorityName=" + UriUtils.encodeFragment(authorityName, "UTF-8"), MediaBatchList.class);
            ResponseEntity<MediaBatchList> httpResponse = (ResponseEntity<MediaBatchList>) httpRequest.execute();

            MediaBatchList mbl = httpResponse.getBody();
            mediaBatches = mbl.getMediaBatches();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaBatches;
    }

    /**
     * Get the names of ids supplied in list, if this id has link(s) in metadata
     *
     * @param collectionId
     * @param entityIds
     * @return
     */
    public Map<String, String> requestGetLinkedEntities(String collectionId, List<String> entityIds) {
        StringMap sl = null;
        // The ids are sent as the keys of a map with empty values, so duplicate ids collapse into
        // one. The loop runs before the try block, so a null list throws to the caller.
        Map<String, String> m = new HashMap<String, String>();
        for (String e : entityIds) {
            m.put(e, "");
        }

        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("idList", new StringMap(m));

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/linked/entities", form, StringMap.class);
            ResponseEntity<StringMap> httpResponse = (ResponseEntity<StringMap>) httpRequest.execute();

            sl = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (sl == null) {
                return null;
            }
            // Returns the server's map as given, without the LinkedHashMap cast used by the other
            // StringMap getters.
            return sl.getFieldMap();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Delete the authority record
    public boolean requestDeleteAuthorityRecordById(String collectionId, String recordId)
    {
        // Success requires the body "1", ignoring case. Any exception gives false.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("collectionId", collectionId);
        form.add("recordId", recordId);

        try{
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/authority/record", form, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();
            String isSuccess = httpResponse.getBody();

            if (!StringUtils.equalsIgnoreCase(isSuccess, "1")) {
                return false;
            }

            return true;

        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Request to do image analysis for specified mediaId/DigitalResource
     *
     * @param collectionId
     * @param batchId
     * @param mediaId
     * @param options
     * @return
     */
    public boolean requestImageAnalysis(String collectionId, String batchId, String mediaId,
                                        List<String> options, String username) {

        // The options become map keys with empty values, so duplicates collapse and their order is
        // not kept. A null options list throws before the try block.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        Map<String, String> m = new HashMap<String, String>();
        for (String e : options) {
            m.put(e, "");
        }

        form.add("collectionId", collectionId);
        form.add("mediaId", mediaId);
        form.add("batchId", batchId);
        // options are sent as a StringMap
        form.add("options", new StringMap(m));

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderfilereceiver/imageAnalysis",
                    form, String.class, username);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            HttpStatus returnCode = httpResponse.getStatusCode();
            // Only 201 CREATED is success. There is no LunaStatus logging here.
            if (returnCode == HttpStatus.CREATED) {
                return true;
            }

        } catch (Exception e) {
            logger.error(e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Get supplemental attached to specified mediaId by parentId
     *
     * @param mediaBatchId
     * @param collectionId
     * @param batchElementId
     * @return
     */
    public List<MediaBatchElement> requestGetSupplByParentId(String mediaBatchId, String collectionId, String batchElementId) {
        // Returns the elements of only the first supplemental list in the response. It is null
        // when the response, the list or its first entry is missing, or when the request fails.
        List<MediaBatchElement> elemList = null;
        HttpHeaders headers = new HttpHeaders();
        List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
        acceptableMediaTypes.add(MediaType.APPLICATION_XML);
        headers.setAccept(acceptableMediaTypes);
        headers.add("mediaBatchId", mediaBatchId);
        headers.add("collectionId", collectionId);
        headers.add("mediaBatchElementId", batchElementId);

        BatchSupplMediaList batchSupplList = null;

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/"
                    + "supplByParentId?mediaBatchId=" + mediaBatchId + "&collectionId=" + collectionId
                    + "&mediaBatchElementId=" + batchElementId, BatchSupplMediaList.class);
            ResponseEntity<BatchSupplMediaList> httpResponse = (ResponseEntity<BatchSupplMediaList>) httpRequest.execute();

            batchSupplList = httpResponse.getBody();

            if (batchSupplList != null) {
                List<SupplMediaList> supplList = batchSupplList.getMediaSupplItems();

                if (supplList != null && supplList.size() > 0) {
                    elemList = supplList.get(0).getBatchElements();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return elemList;

    }

    /**
     * Provide luna links for downloading specified supplemental
     *
     * @param collectionId
     * @param mediaId
     * @param supplId
     * @return
     */
    public String requestSupplDownloadLink(String collectionId, String mediaId, String supplId) {

        // Never returns null. A null or blank link, or any failure, gives an empty string instead.
        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("uploaderwebservice/supplDownloadLink?"
                    + "mediaId=" + mediaId + "&collectionId=" + collectionId + "&supplId=" + supplId, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();

            String link = httpResponse.getBody();

            if (!StringUtils.isNotBlank(link)) {
                return "";
            }

            return link;

        } catch (Exception e) {
            logger.error("Error in requesting download link!", e);
        }

        return "";
    }

    /**
     * Get media batch restriction
     *
     * @param batchId
     * @return
     */
    public BatchRestrictionOptions requestGetRestriction(long batchId) {

        // Returns the batch's restriction options as deserialized, or null on failure. The long id
        // is appended to the query as decimal text.
        HttpHeaders headers = new HttpHeaders();
        List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
        acceptableMediaTypes.add(MediaType.APPLICATION_XML);
        headers.setAccept(acceptableMediaTypes);
        headers.add("batchId", String.valueOf(batchId));

        BatchRestrictionOptions opt = null;

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildGetRequest("/uploaderwebservice/getRestriction?"
                    + "batchId=" + batchId, BatchRestrictionOptions.class);
            ResponseEntity<BatchRestrictionOptions> httpResponse = (ResponseEntity<BatchRestrictionOptions>) httpRequest.execute();

            opt = httpResponse.getBody();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return opt;
    }

    /**
     * Update media batch restriction
     *
     * @param options
     * @return
     */
    public boolean requestUpdateRestriction(BatchRestrictionOptions options) {
        // The options object is posted as a single form value. Success requires a non-null body of
        // "1", ignoring case.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("options", options);

        try {
            TicketedHttpRequest httpRequest = ticketedHttpRequestFactory.buildPostRequest("/uploaderwebservice/updateRestriction",
                    form, String.class);
            ResponseEntity<String> httpResponse = (ResponseEntity<String>) httpRequest.execute();
            String isSuccess = httpResponse.getBody();

            if (isSuccess == null || !isSuccess.equalsIgnoreCase("1")) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads only the first Content-Disposition value, and returns the text after the first segment
     * that starts with "filename=". A "filename*=" segment does not match. When no segment
     * matches, it throws, and the caller catches that.
     */
    private String extractFilenameFromContentDisposition(List<String> contentDispositionHeader) {
        if (contentDispositionHeader == null || contentDispositionHeader.isEmpty()) {
            throw new IllegalArgumentException("No filename found in Content-Disposition header");
        }
        String contentDisposition = contentDispositionHeader.get(0);
        String[] elements = contentDisposition.split(";");
        for (String element: elements) {
            // Trimming lets " filename=x" after a semicolon match. Spaces around the equals sign
            // are not removed, so "filename = x" does not match.
            element = element.trim();
            if (element.startsWith("filename=")) {
                return element.substring("filename=".length());
            }
        }

        throw new IllegalArgumentException("No filename found in Content-Disposition header");
    }

    // Setters

    public void setEditorUrl(String editorUrl) {
        // Stored as given. requestGetPrivateKey appends its path directly, so the value must end
        // with '/'.
        this.editorUrl = editorUrl;
    }

    /**
     * Injected by Spring. It is needed only for requestGetPrivateKey.
     */
    @Autowired
    public void setRestTemplate(RestTemplate restTemplate) { this.restTemplate = restTemplate; }

    /**
     * Must match the key the editor uses, or every private key reply fails validation and the
     * retry limit is reached.
     */
    public void setSharedSecretKey(String sharedSecretKey) {
        this.sharedSecretKey = sharedSecretKey;
    }

    /**
     * Takes effect in the auth header only when initialize is called afterwards.
     */
    public void setAuthUsername(String authUsername) {
        this.authUsername = authUsername;
    }

    /**
     * Like the username, it reaches the auth header only through a later call to initialize.
     */
    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    /**
     * Injected by Spring. Every request method other than requestGetPrivateKey depends on it.
     */
    @Autowired
    public void setTicketedHttpRequestFactory(TicketedHttpRequestFactory ticketedHttpRequestFactory) {
        this.ticketedHttpRequestFactory = ticketedHttpRequestFactory;
    }

    /**
     * FileSystemResource whose input stream is buffered.
     */
    public class FileUploadResource extends FileSystemResource {
        /**
         * This is a non-static inner class, so each instance needs an enclosing UploaderClient.
         */
        public FileUploadResource(File file) {
            super(file);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call opens a new stream, and the caller must close it. Closing the
            // BufferedInputStream also closes the FileInputStream it wraps.
            InputStream fileIS = new FileInputStream(super.getFile());
            return new BufferedInputStream(fileIS);
        }
    }	// FileUploadResource subclass
}
