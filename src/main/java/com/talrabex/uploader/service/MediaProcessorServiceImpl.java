/*
 * Turns an uploaded file or book folder into a list of ImageResFile records plus optional JSON
 * metadata strings. Each call builds a ProcessingManager from baseMediaURL, baseMediaDir and the
 * collection id, asks it for a Processor, runs that processor, and reads back the generated
 * results. Each generated resolution becomes an ImageResFile, and the source item's summary tags
 * and its EXIF/IPTC/XMP tags are folded into JSON text. processBook also adds one entry per
 * internal book file, a book URL entry and book details. Collection lookups are passed straight to
 * the UploaderClient.
 */
package com.talrabex.uploader.service;

import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.util.LunaBookManager;
import com.talrabex.insight.server.util.metadata.Tag;
import com.talrabex.uploader.client.UploaderClient;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.ImageResFile;
import com.lunaimaging.inscribe.domain.jaxb.CollectionList;
import com.lunaimaging.util.lasdocbuilder.processors.BookProcessor;
import com.lunaimaging.util.lasdocbuilder.processors.ProcessingManager;
import com.lunaimaging.util.lasdocbuilder.processors.Processor;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only configuration set through the setters; each processing call creates its own
 * ProcessingManager, lists and JSON objects, so calls share no per-call state.
 */
public class MediaProcessorServiceImpl implements MediaProcessorService, Serializable {
    
    private static final long serialVersionUID = -2440554613767489653L;

    // Logger
    protected final Log logger = LogFactory.getLog(getClass());

    // Fields set through the setters below
    String baseMediaDir;
    /**
     * Prefix removed from a "url3" value in the fallback branches so the rest can be appended to
     * baseMediaDir: with base URL B and url3 B + "/x/y.pdf", the stored path is baseMediaDir +
     * "/x/y.pdf".
     */
    String baseMediaURL;
    /**
     * Used only by getCollectionList and getCollectionById; the processing methods never touch it.
     */
    UploaderClient uploaderClient;

    /**
     * False unless the setter changes it; processBook forwards it only to BookProcessor instances.
     */
    private boolean useWordBasedTextStripper = false;

    /**
     * Returns null only when batchIdStr is not an int. Otherwise it returns a map whose
     * "imageFiles" list is always present, possibly empty. "uploadResponseJson" is present only
     * when some metadata was added. Any later exception is logged, and whatever was collected
     * before it is still returned.
     */
    public Map<String, Object> processFile(File uploadedFile, String batchIdStr, boolean isUploadSource,
            String collectionId) {
        ProcessingManager processingManager = new ProcessingManager(baseMediaURL, baseMediaDir, collectionId);
        List<ProcessedMediaResults> mediasResults = new ArrayList<ProcessedMediaResults>();
        Map<String, Object> toReturn = new HashMap<String, Object>();
        List<ImageResFile> imageFiles = new ArrayList<ImageResFile>();
        JSONObject uploadResponseJson = new JSONObject();

        try {
            Processor pp = null;
            Vector<Map> mediaDatas = new Vector<Map>();
            
            int nBatchId = -1;
            // "12" parses to 12; "abc" or null throws NumberFormatException and makes the method
            // return null, which callers can tell apart from an empty result map.
            try {
                nBatchId = Integer.parseInt(batchIdStr);
            }
            catch (Exception e){
                logger.error("Batch ID is invalid!", e);
                e.printStackTrace();        
                return null;
            }
            
            // If the processor reports failure, nothing is added and the caller gets an empty
            // "imageFiles" list with no JSON.
            pp = processingManager.getProcessor(uploadedFile, nBatchId);
            if (pp.processFile(isUploadSource)) {
                Map mediaDetails = pp.getMediaDetails();
                logger.info("generated file urls = " + mediaDetails.values().toString());
                mediaDatas.add(mediaDetails);
                // Only a non-null results object is kept, so mediasResults holds zero or one
                // element and only index 0 is ever read below.
                if (pp.getGeneratedMediaResults() != null) {
                    mediasResults.add(pp.getGeneratedMediaResults());
                }

                if (mediaDatas != null) {
                    if (mediasResults != null && mediasResults.size() > 0) {
                        ProcessedMediaResolutionResults[] generatedResolutions = mediasResults.get(0)
                                .getGeneratedResolutions();
                        // The loop index j is passed to each ImageResFile, so the array position
                        // is kept. A null slot is skipped but still uses up its index: [r0, null,
                        // r2] yields entries with indexes 0 and 2.
                        for (int j = 0; generatedResolutions != null && j < generatedResolutions.length; j++) {
                            ProcessedMediaResolutionResults resolution = generatedResolutions[j];
                            if (resolution != null) {
                                int format = resolution.format;
                                int mediaType = resolution.mediaType;
                                ImageResFile imageFile = new ImageResFile(1, resolution.filename, j, ImageFile
                                        .getFormatTypeToString(format), resolution.generatedDimensions.width,
                                        resolution.generatedDimensions.height, resolution.generatedFilepath, mediaType);
                                imageFiles.add(imageFile);
                            }
                        }

                        // If getSourceMediaItem() returns null this throws. The outer catch then
                        // returns the resolution entries already added, without any metadata.
                        List metadataSummary = mediasResults.get(0).getSourceMediaItem().getMetaDataSummary();
                        if (metadataSummary != null && metadataSummary.size() > 0) {
                            JSONObject metadataSummaryJson = new JSONObject();
                            // Walks the tags from last to first, and element replaces an existing
                            // key. For duplicate keys the earliest tag therefore wins: [(k,"a"),
                            // (k,"b")] stores "b" first, then "a".
                            for (int i = metadataSummary.size(); i > 0; i--) {
                                Tag tag = (Tag) metadataSummary.get(i - 1);
                                metadataSummaryJson.element(tag.getKey(), tag.getValue());
                            }

                            if (!metadataSummaryJson.isEmpty()) {
                                // The summary is stored as JSON text, not as a nested object, so a
                                // client must parse the string again.
                                uploadResponseJson.element("metadataSummary", metadataSummaryJson.toString());
                            }
                        }

                        List metadataFull = mediasResults.get(0).getSourceMediaItem().getMetaDataTagList();
                        if (metadataFull != null && metadataFull.size() > 0) {
                            JSONObject metadataJson = new JSONObject();
                            JSONObject metaExif = new JSONObject();
                            JSONObject metaIptc = new JSONObject();
                            JSONObject metaXmp = new JSONObject();
                            // Same last-to-first order as the summary, so the earliest tag wins
                            // within each group. Tags whose information type is none of the three
                            // are dropped.
                            for (int i = metadataFull.size(); i > 0; i--) {
                                Tag tag = (Tag) metadataFull.get(i - 1);
                                // A tag with a null information type makes equals throw here,
                                // which ends metadata collection through the outer catch.
                                if (tag.getInformationType().equals("EXIF")) {
                                    metaExif.element(tag.getTagName(), tag.getValue());
                                }
                                else if (tag.getInformationType().equals("IPTC")) {
                                    metaIptc.element(tag.getTagName(), tag.getValue());
                                }
                                else if (tag.getInformationType().equals("XMP")) {
                                    metaXmp.element(tag.getTagName(), tag.getValue());
                                }
                            }
                            if (!metaExif.isEmpty()) {
                                metadataJson.element("EXIF", metaExif);
                            }
                            if (!metaIptc.isEmpty()) {
                                metadataJson.element("IPTC", metaIptc);
                            }
                            if (!metaXmp.isEmpty()) {
                                metadataJson.element("XMP", metaXmp);
                            }
                            if (!metadataJson.isEmpty()) {
                                // Only non-empty groups are included, so "metadata" may hold any
                                // subset of the three keys.
                                uploadResponseJson.element("metadata", metadataJson.toString());
                            }
                        }
                    }
                    else {
                        // Fallback used when the processor produced no generated results: a single
                        // entry is built from the media details map. url3 must begin with
                        // baseMediaURL for the substring below to yield a relative path. A null
                        // url3 throws and is handled by the outer catch.
                        String url = (String) mediaDetails.get("url3");
                        String type = (String) mediaDetails.get("type");
                        String filename = (String) mediaDetails.get("title");
                        String format = (String) mediaDetails.get("format");
                        // A missing format is recorded as "MISC" instead of null.
                        if (format == null) {
                            format = "MISC";
                        }
                        int mediaType = ImageFile.getMediaTypeToInt(type);
                        // Index 2 and dimensions -1 mark this entry as built from media details
                        // rather than from a generated resolution.
                        ImageResFile imageFile = new ImageResFile(1, filename, 2, format, -1, -1, this.baseMediaDir
                                + url.substring(this.baseMediaURL.length()), mediaType);
                        imageFiles.add(imageFile);
                    }
                }
            }

        }
        catch (Exception e) {
            logger.error("Error in processFiles()", e);
            e.printStackTrace();
        }

        // An empty JSON object is left out of the map, so callers must check whether the key
        // exists.
        if (!uploadResponseJson.isEmpty()) {
            toReturn.put("uploadResponseJson", uploadResponseJson);
        }
        toReturn.put("imageFiles", imageFiles);
        return toReturn;
    }

    /**
     * Unlike processFile, a bad batchId throws inside the try. It is logged, and a map with an
     * empty "imageFiles" list is returned instead of null.
     */
    public Map<String, Object> processBook(File bookFolder, String batchId, String collectionId) {
        ProcessingManager processingManager = new ProcessingManager(baseMediaURL, baseMediaDir, collectionId);

        List<ProcessedMediaResults> mediasResults = new ArrayList<ProcessedMediaResults>();
        Map<String, Object> toReturn = new HashMap<String, Object>();
        List<ImageResFile> imageFiles = new ArrayList<ImageResFile>();
        JSONObject uploadResponseJson = new JSONObject();

        try {
            Processor pp = null;
            Vector<Map<String, String>> mediaDatas = new Vector<Map<String, String>>();
            // The folder path is passed as a string and the batch id as a long. The boolean
            // argument is always true here.
            pp = processingManager.getProcessor(bookFolder.getPath(), true, Long.parseLong(batchId));
            // Only a BookProcessor receives the text-stripper flag; any other processor type runs
            // with its own setting.
            if (pp instanceof BookProcessor) {
                ((BookProcessor) pp).setUseWordBasedTextStripper(useWordBasedTextStripper);
            }

            if (pp.processFile(true)) {
                Map<String, String> mediaDetails = pp.getMediaDetails();
                logger.info("generated file urls = " + mediaDetails.values().toString());
                mediaDatas.add(mediaDetails);
                if (pp.getGeneratedMediaResults() != null) {
                    mediasResults.add(pp.getGeneratedMediaResults());
                }

                if (mediaDatas != null) {
                    if (mediasResults != null && mediasResults.size() > 0) {
                        ProcessedMediaResolutionResults[] generatedResolutions = mediasResults.get(0)
                                .getGeneratedResolutions();
                        for (int j = 0; generatedResolutions != null && j < generatedResolutions.length; j++) {
                            ProcessedMediaResolutionResults resolution = generatedResolutions[j];
                            if (resolution != null) {
                                int format = resolution.format;
                                int mediaType = resolution.mediaType;
                                ImageResFile imageFile = new ImageResFile(1, resolution.filename, j, ImageFile
                                        .getFormatTypeToString(format), resolution.generatedDimensions.width,
                                        resolution.generatedDimensions.height, resolution.generatedFilepath, mediaType);
                                imageFiles.add(imageFile);
                            }
                        }

                        // get book images
                        List internalBookFilePaths = mediasResults.get(0).getInternalMediaFilePaths();
                        logger.info(" total book files ....." + internalBookFilePaths.size());

                        String generatedBookFolder = null;
                        StringBuilder internalBookFileNames = new StringBuilder();
                        // Walks the paths from last to first and joins their file names with " ,
                        // ". The path at index 0 is handled last (j == 1), and its parent
                        // directory becomes generatedBookFolder. With [d/p1.jpg, d/p2.jpg] the
                        // names read "p2.jpg , p1.jpg" and the folder is "d". An empty list leaves
                        // generatedBookFolder null.
                        for (int j = internalBookFilePaths.size(); j > 0; j--) {
                            String filePath =  (String) internalBookFilePaths.get(j - 1);
                            // lastIndexOf gives -1 when there is no separator, so the whole path
                            // becomes the file name.
                            String filename = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                            internalBookFileNames.append(filename);
                            if (j > 1) {
                                internalBookFileNames.append(" , ");
                            }
                            else {
                                generatedBookFolder = filePath.substring(0, filePath.lastIndexOf(File.separator));
                            }
                            
                            logger.info("book files ....." + j + "--" + filePath);
                            
                            // Each page file gets index 3, format "BOOK", zero dimensions and its
                            // full path.
                            ImageResFile imageFile = new ImageResFile(1, filename, 3, "BOOK", 0, 0, filePath,
                                    ImageFile.MEDIA_TYPE_BOOK);
                            imageFiles.add(imageFile);

                        }
                        
                        // create book url
                        ImageResFile imageFile = new ImageResFile(1, mediaDetails.get("url3"), 3, "BOOK", -1, -1,
                                mediaDetails.get("url3"), ImageFile.MEDIA_TYPE_BOOK);
                        
                        
                        imageFiles.add(imageFile);
                        logger.info("book url = " + imageFile.getSpsUrl());

                        JSONObject metadataSummaryJson = new JSONObject();
                        // Added first, so a later book detail or summary tag with the same key
                        // replaces this list of names.
                        metadataSummaryJson.element("Book files", internalBookFileNames.toString());
                        
                        // A failure reading book details only prints a stack trace. The summary
                        // then carries just the file names and the tags.
                        try {

                            LunaBookManager bookManager = new LunaBookManager(generatedBookFolder);
                            Map<String, ?> bookDetails = bookManager.getBookDetails();

                            if (bookDetails != null) {
                                Iterator it = bookDetails.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry bookDetail = (Map.Entry) it.next();
                                    // Only String values are copied; details of any other type are
                                    // skipped.
                                    if (bookDetail.getValue() != null && bookDetail.getValue() instanceof String) {
                                        metadataSummaryJson.element((String) bookDetail.getKey(), String
                                                .valueOf((String) bookDetail.getValue()));
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        // Summary tags are added after the book details, so a tag overwrites a
                        // detail that has the same key.
                        List metadataSummary = mediasResults.get(0).getSourceMediaItem().getMetaDataSummary();

                        if (metadataSummary != null && metadataSummary.size() > 0) {
                            for (int i = metadataSummary.size(); i > 0; i--) {
                                Tag tag = (Tag) metadataSummary.get(i - 1);
                                metadataSummaryJson.element(tag.getKey(), tag.getValue());
                            }
                        }

                        if (!metadataSummaryJson.isEmpty()) {
                            uploadResponseJson.element("metadataSummary", metadataSummaryJson.toString());
                        }

                        List metadataFull = mediasResults.get(0).getSourceMediaItem().getMetaDataTagList();
                        if (metadataFull != null && metadataFull.size() > 0) {
                            JSONObject metadataJson = new JSONObject();
                            JSONObject metaExif = new JSONObject();
                            JSONObject metaIptc = new JSONObject();
                            JSONObject metaXmp = new JSONObject();
                            for (int i = metadataFull.size(); i > 0; i--) {
                                Tag tag = (Tag) metadataFull.get(i - 1);
                                if (tag.getInformationType().equals("EXIF")) {
                                    metaExif.element(tag.getTagName(), tag.getValue());
                                }
                                else if (tag.getInformationType().equals("IPTC")) {
                                    metaIptc.element(tag.getTagName(), tag.getValue());
                                }
                                else if (tag.getInformationType().equals("XMP")) {
                                    metaXmp.element(tag.getTagName(), tag.getValue());
                                }
                            }
                            if (!metaExif.isEmpty()) {
                                metadataJson.element("EXIF", metaExif);
                            }
                            if (!metaIptc.isEmpty()) {
                                metadataJson.element("IPTC", metaIptc);
                            }
                            if (!metaXmp.isEmpty()) {
                                metadataJson.element("XMP", metaXmp);
                            }
                            if (!metadataJson.isEmpty()) {
                                uploadResponseJson.element("metadata", metadataJson.toString());
                            }
                        }
                    }
                    else {
                        // Same fallback as in processFile. Here the map is typed as String to
                        // String, so no casts are needed.
                        String url = mediaDetails.get("url3");
                        String type = mediaDetails.get("type");
                        String filename = mediaDetails.get("title");
                        String format = mediaDetails.get("format");
                        if (format == null) {
                            format = "MISC";
                        }
                        int mediaType = ImageFile.getMediaTypeToInt(type);
                        ImageResFile imageFile = new ImageResFile(1, filename, 2, format, -1, -1, this.baseMediaDir
                                + url.substring(this.baseMediaURL.length()), mediaType);
                        imageFiles.add(imageFile);
                    }
                }

                // delete the uploaded book folder once it has been processed
                FileUtils.deleteDirectory(bookFolder);
            }
        }
        catch (Exception e) {
            // This handler only logs; the partial results are returned just as in the success
            // path.
            logger.error("Book Processing failed", e);
        }
        
        if (!uploadResponseJson.isEmpty()) {
            toReturn.put("uploadResponseJson", uploadResponseJson);
        }
        // A count of zero here means processing failed or produced nothing; the method does not
        // distinguish the two.
        logger.info("Total image files = " + imageFiles.size());

        toReturn.put("imageFiles", imageFiles);

        return toReturn;
    }

    public List<Collection> getCollectionList() {
        // A null response gives an empty list. Otherwise the collections are copied into a new
        // ArrayList in their original order.
        CollectionList collectionList = uploaderClient.requestGetCollectionList();
        List<Collection> toReturn = new ArrayList<Collection>();
        if (collectionList != null) {
            for (Collection c : collectionList.getCollections()) {
                toReturn.add(c);
            }
        }
        return toReturn;
    }

    public Collection getCollectionById(String collectionId) {
        // Passes the client's result straight through, including null, with no checks.
        return uploaderClient.requestGetCollectionById(collectionId);
    }

    /* --------------------------------------------------------------------- */
    /* Setters */
    /* --------------------------------------------------------------------- */

    public void setBaseMediaDir(String baseMediaDir) {
        this.baseMediaDir = baseMediaDir;
    }

    public void setBaseMediaURL(String baseMediaURL) {
        this.baseMediaURL = baseMediaURL;
    }

    public void setUploaderClient(UploaderClient uploaderClient) {
        this.uploaderClient = uploaderClient;
    }
    
    /**
     * Read on each processBook call, so a change affects only later calls.
     */
    public void setUseWordBasedTextStripper(boolean useWordBasedTextStripper) {
        this.useWordBasedTextStripper = useWordBasedTextStripper;
    }
}
