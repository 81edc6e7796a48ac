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
import com.lunaimaging.util.lasdocbuilder.processors.ProcessingManager;
import com.lunaimaging.util.lasdocbuilder.processors.Processor;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MediaProcessorServiceImpl implements MediaProcessorService,Serializable {

	private static final long serialVersionUID = -2440554613767489653L;
	protected final Log logger = LogFactory.getLog(getClass());
	String baseMediaDir;
	String baseMediaURL;
	UploaderClient uploaderClient;
	
	
	/**
	 * Turns one uploaded file into the ImageResFile entries and metadata JSON that go back to
	 * Inscribe for adding an item.
	 */
	@Override
	public Map<String,Object> processFile(File uploadedFile , String batchId, boolean isUploadSource, String collectionId){
		
		ProcessingManager processingManager = new ProcessingManager(baseMediaURL, baseMediaDir,collectionId);
		List<ProcessedMediaResults> mediasResults = new ArrayList<ProcessedMediaResults>();
		Map<String,Object> toReturn= new HashMap<String,Object>();
		// Following are handed in response to Inscribe for Adding an item with the files
		List<ImageResFile> imageFiles = new ArrayList<ImageResFile>();
		JSONObject uploadResponseJson = new JSONObject();
	
		
		try{
			Processor pp = null;
			Vector<Map> mediaDatas = new Vector<Map>();
			
			int  nBatchId = -1;
			try{
				nBatchId = Integer.parseInt(batchId);
			}catch(Exception e){
				logger.error("Batch ID is invalid!",e);
				e.printStackTrace();
				// A non-numeric batch ID ends the call with null rather than a map, so callers
				// must handle null as well as an empty result.
				return null;
			}
			pp = processingManager.getProcessor(uploadedFile, nBatchId );
			
			if(pp.processFile(isUploadSource)){
	
				
				Map<String, String> mediaDetails = pp.getMediaDetails();
				
				logger.info("generated file urls = " + mediaDetails.values().toString());
				
				mediaDatas.add(mediaDetails);
				
				if(pp.getGeneratedMediaResults()!= null) mediasResults.add(pp.getGeneratedMediaResults());
				
				if(mediaDatas != null ){
					
					if(mediasResults != null && mediasResults.size() > 0){

						// For multiple resolutions
						ProcessedMediaResolutionResults[] generatedResolutions = mediasResults.get(0).getGeneratedResolutions();
						for(int j = 0; generatedResolutions != null && j < generatedResolutions.length; j++){
							ProcessedMediaResolutionResults resolution = generatedResolutions[j];
							
							if(resolution != null) {
								int format = resolution.format;
								int mediaType = resolution.mediaType;// This is the extension
								// The resolution index j becomes the resolution sequence, so a
								// null entry leaves a gap in the numbering rather than shifting
								// later entries down.
								ImageResFile imageFile = new ImageResFile(1, resolution.filename, j, ImageFile.getFormatTypeToString(format),resolution.generatedDimensions.width,resolution.generatedDimensions.height, resolution.generatedFilepath, mediaType);
								imageFiles.add( imageFile);
							}
						}
						
						// Get the meta data for the source file
						List metadataSummary = mediasResults.get(0).getSourceMediaItem().getMetaDataSummary();
						if(metadataSummary != null && metadataSummary.size() > 0){
							JSONObject metadataSummaryJson = new JSONObject();
														
							// Tags are read from the last to the first, so when two tags share a
							// key the earlier one in the list is written last and its value is the
							// one kept.
							for(int i= metadataSummary.size(); i > 0; i--){
								Tag tag = (Tag) metadataSummary.get(i-1);

								metadataSummaryJson.element(tag.getKey(), tag.getValue());
							}
							
							if(!metadataSummaryJson.isEmpty())
								uploadResponseJson.element("metadataSummary" , metadataSummaryJson.toString());
						}
						
						//Full metadata
						List metadataFull = mediasResults.get(0).getSourceMediaItem().getMetaDataTagList();
						if(metadataFull != null && metadataFull.size() > 0){
							JSONObject metadataJson = new JSONObject();
							JSONObject metaExif = new JSONObject();
							JSONObject metaIptc = new JSONObject();
							JSONObject metaXmp = new JSONObject();
							
							for(int i= metadataFull.size(); i > 0; i--){
								Tag tag = (Tag) metadataFull.get(i-1);
								//Sort meta by type and add to appropriate json
								if(tag.getInformationType().equals("EXIF"))
									metaExif.element(tag.getTagName(), tag.getValue());
								else if(tag.getInformationType().equals("IPTC"))
									metaIptc.element(tag.getTagName(), tag.getValue());
								else if(tag.getInformationType().equals("XMP"))
									metaXmp.element(tag.getTagName(), tag.getValue());
								
							}
		
							//add each meta section in the json
							if(!metaExif.isEmpty()) 
								metadataJson.element("EXIF", metaExif);
							
							if(!metaIptc.isEmpty()) 
								metadataJson.element("IPTC", metaIptc);
							
							if(!metaXmp.isEmpty()) 
								metadataJson.element("XMP", metaXmp);
							
							//Add complete meta
							if(!metadataJson.isEmpty())
								uploadResponseJson.element("metadata", metadataJson.toString());
						}
					
					}else{
						// Used when the processor reported no generated results: one entry is
						// built from the media details, with -1 for width and height because no
						// dimensions are known.
						String url = mediaDetails.get("url3");
						String type = mediaDetails.get("type");						
						String filename = mediaDetails.get("title");
						String format = mediaDetails.get("format");
						format = (format == null) ? "MISC" : format;
						int mediaType = ImageFile.getMediaTypeToInt(type);
						ImageResFile imageFile = new ImageResFile( 1, // this is the sequence type
								filename, 
								2, // this is the resolution sequence type
								format, 
								-1, // this is the width
								-1,  // this is the height
								baseMediaDir + url.substring(baseMediaURL.length()), // this is the spsPath to be saved to db
								mediaType); // has the extension stored in it
						imageFiles.add(imageFile);
					}
				}
			}
			
		}catch(Exception e){
			logger.error("Error in processFiles()",e);
			e.printStackTrace();
		}
		// The uploadResponseJson key is only present when some metadata was found; imageFiles is
		// always present.
		if(!uploadResponseJson.isEmpty())
			toReturn.put("uploadResponseJson", uploadResponseJson);
			
		toReturn.put("imageFiles", imageFiles);
		return toReturn;
	}
	
	
	/**
	 * Same flow as processFile, but for a folder of book files; after successful processing the
	 * folder itself is deleted.
	 */
	@Override
	public Map<String,Object> processBook(File bookFolder,  String batchId, String collectionId){
		
		ProcessingManager processingManager = new ProcessingManager(baseMediaURL, baseMediaDir,collectionId);
		List<ProcessedMediaResults> mediasResults = new ArrayList<ProcessedMediaResults>();
		Map<String,Object> toReturn= new HashMap<String,Object>();
		// Following are handed in response to Inscribe for Adding an item with the files
		List<ImageResFile> imageFiles = new ArrayList<ImageResFile>();
		JSONObject uploadResponseJson = new JSONObject();
	
		
		try{
			Processor pp = null;
			Vector<Map<String,String>> mediaDatas = new Vector<Map<String,String>>();
			
			
			// The batch ID is parsed as a long with no separate check, so a bad ID falls through
			// to the outer catch and an empty result is returned instead of null.
			pp = processingManager.getProcessor(bookFolder.getPath(), true, Long.parseLong(batchId) );
			
			if(pp.processFile(true)){
	
				
				Map<String, String> mediaDetails = pp.getMediaDetails();
				
				logger.info("generated file urls = " + mediaDetails.values().toString());
				
				mediaDatas.add(mediaDetails);
				
				if(pp.getGeneratedMediaResults()!= null) mediasResults.add(pp.getGeneratedMediaResults());
				
				if(mediaDatas != null ){
					
					if(mediasResults != null && mediasResults.size() > 0){

						// For multiple resolutions
						ProcessedMediaResolutionResults[] generatedResolutions = mediasResults.get(0).getGeneratedResolutions();
						for(int j = 0; generatedResolutions != null && j < generatedResolutions.length; j++){
							ProcessedMediaResolutionResults resolution = generatedResolutions[j];
							
							if(resolution != null) {
								int format = resolution.format;
								int mediaType = resolution.mediaType;// This is the extension
								ImageResFile imageFile = new ImageResFile(1, resolution.filename, j, ImageFile.getFormatTypeToString(format),resolution.generatedDimensions.width,resolution.generatedDimensions.height, resolution.generatedFilepath, mediaType);
								imageFiles.add( imageFile);
							}
						}
						
						List internalBookFilePaths = mediasResults.get(0).getInternalMediaFilePaths();
						// Throws if the results carry no internal file list, which drops the book
						// into the outer catch with no image files recorded.
						logger.info(" total book files ....." + internalBookFilePaths.size());

						
						String generatedBookFolder = null;
						StringBuilder internalBookFileNames = new StringBuilder();
						// The files are walked from last to first; the entry handled last (index
						// 0) supplies the folder that all book files are taken to share.
						for(int j= internalBookFilePaths.size(); j > 0; j--){
							String filePath = (String) internalBookFilePaths.get(j-1);
							String filename = filePath.substring(filePath.lastIndexOf(File.separator)+1);
							
							internalBookFileNames.append(filename);
							// A separator goes after every name except the last one appended, e.g.
							// three files give "c , b , a".
							if(j>1){
								internalBookFileNames.append(" , ");
							}else{
								//this is the same folder file path till the filename 
								generatedBookFolder = filePath.substring(0, filePath.lastIndexOf(File.separator));
							}
							logger.info("book files ....." + j + "--" + filePath);
							ImageResFile imageFile = new ImageResFile( 1, // this is the sequence type
									filename, 
									3, // this is the resolution sequence type
									"BOOK", 
									0, // this is the width
									0,  // this is the height
									filePath, // this is the spsPath to be saved to db
									7); // media type of the book files
							
							imageFiles.add(imageFile);
						}
				       
						//Adding url of the generated book
						ImageResFile imageFile = new ImageResFile( 1, // this is the sequence type
								mediaDetails.get("url3"), 
								3, // this is the resolution sequence type
								"BOOK", 
								-1, // this is the width
								-1,  // this is the height
								mediaDetails.get("url3"),//this is the generated book url 
								7);
						
						imageFiles.add(imageFile);
						logger.info("book url = " + imageFile.getSpsUrl());
						
					
				
						// Next is to retrieve metadata of the generated file
						JSONObject metadataSummaryJson = new JSONObject();
						metadataSummaryJson .element("Book files" , internalBookFileNames.toString());
				
						try{
							// If the list was empty, generatedBookFolder is still null here; any
							// failure reading book details is swallowed because those details are
							// optional.
							LunaBookManager bookManager = new LunaBookManager(generatedBookFolder);
							
							Map<String, ?> bookDetails = bookManager.getBookDetails();
							if(bookDetails != null){
								for(Map.Entry<String, ?> entry : bookDetails.entrySet()){
									if(entry.getValue() != null && entry.getValue() instanceof String)
										metadataSummaryJson.element(entry.getKey(), String.valueOf(entry.getValue()));
								}
							}
						}catch(Exception e){
							//book details are optional; continue without them
							e.printStackTrace();
						}
				
						//Get metadata summary of the source item
						List metadataSummary = mediasResults.get(0).getSourceMediaItem().getMetaDataSummary();
						if(metadataSummary != null && metadataSummary.size() > 0){
							for(int i= metadataSummary.size(); i > 0; i--){
								Tag tag = (Tag) metadataSummary.get(i-1);
								// Source summary tags are written after the book details, so a tag
								// with the same key replaces the value taken from the book.
								metadataSummaryJson.element(tag.getKey(), tag.getValue());
							}
						}
					
						if(!metadataSummaryJson.isEmpty())
							uploadResponseJson.element("metadataSummary" , metadataSummaryJson.toString());
				
						//Full metadata of Book
						List metadataFull = mediasResults.get(0).getSourceMediaItem().getMetaDataTagList();
						if(metadataFull != null && metadataFull.size() > 0){
							JSONObject metadataJson = new JSONObject();
							JSONObject metaExif = new JSONObject();
							JSONObject metaIptc = new JSONObject();
							JSONObject metaXmp = new JSONObject();
							
							for(int i= metadataFull.size(); i > 0; i--){
								Tag tag = (Tag) metadataFull.get(i-1);
								//Sort meta by type and add to appropriate json
								if(tag.getInformationType().equals("EXIF"))
									metaExif.element(tag.getTagName(), tag.getValue());
								else if(tag.getInformationType().equals("IPTC"))
									metaIptc.element(tag.getTagName(), tag.getValue());
								else if(tag.getInformationType().equals("XMP"))
									metaXmp.element(tag.getTagName(), tag.getValue());
								
							}
		
							//add each meta section in the json
							if(!metaExif.isEmpty()) 
								metadataJson.element("EXIF", metaExif);
							
							if(!metaIptc.isEmpty()) 
								metadataJson.element("IPTC", metaIptc);
							
							if(!metaXmp.isEmpty()) 
								metadataJson.element("XMP", metaXmp);
							
							//Add complete meta
							if(!metadataJson.isEmpty())
								uploadResponseJson.element("metadata", metadataJson.toString());
						}	
					}else{
						
						String url = mediaDetails.get("url3");
						String type = mediaDetails.get("type");						
						String filename = mediaDetails.get("title");
						String format = mediaDetails.get("format");
						format = (format == null) ? "MISC" : format;
						int mediaType = ImageFile.getMediaTypeToInt(type);
						ImageResFile imageFile = new ImageResFile( 1, // this is the sequence type
								filename, 
								2, // this is the resolution sequence type
								format, 
								-1, // this is the width
								-1,  // this is the height
								baseMediaDir + url.substring(baseMediaURL.length()), // this is the spsPath to be saved to db
								mediaType); // has the extension stored in it
						imageFiles.add(imageFile);
					}//end if(mediasResults != null && mediasResults.size() > 0)
				}//end if mediaData
				
				//finally delete the book folder after this process is done
				FileUtils.deleteDirectory(bookFolder);
				
			}//end if  pp.processFile()
			
		}catch(Exception e){
			logger.error("Book Processing failed",e);
		}
		if(!uploadResponseJson.isEmpty())
			toReturn.put("uploadResponseJson", uploadResponseJson);
			
		logger.info("Total image files = " + imageFiles.size());
		toReturn.put("imageFiles", imageFiles);
		return toReturn;
	}
	
	
	
	
	
	
	@Override
	public List<Collection> getCollectionList(){

		CollectionList collectionList = uploaderClient.requestGetCollectionList();
		
		// The count is read and ignored; a null collection list would already have thrown here.
		collectionList.getCount();
		
		List<Collection> toReturn = new ArrayList<Collection>();
		for(Collection c: collectionList.getCollections()){
			toReturn.add(c);
		}
		return toReturn;
	}
	
	@Override
	public Collection getCollectionById(String collectionId){
		
		
		Collection collection = uploaderClient.requestGetCollectionById(collectionId);
		
		
		return collection;
	}


	public void setBaseMediaDir(String baseMediaDir) {
		this.baseMediaDir = baseMediaDir;
	}


	public void setBaseMediaURL(String baseMediaURL) {
		this.baseMediaURL = baseMediaURL;
	}
	
	public void setUploaderClient(UploaderClient uploaderClient) {
		this.uploaderClient = uploaderClient;
	}


}
