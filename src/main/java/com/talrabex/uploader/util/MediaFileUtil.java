package com.talrabex.uploader.util;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.mediacreation.MediaBatchProfileResolution;

public class MediaFileUtil 
{
    /**
     * This method will return a relative path for a given size
     * 
     * @param resolutionSize
     * @param ext
     * @return path to store a resolution for insight media file 
     */
    public static String getRelativeDirectoryPath(int resolutionSize, String ext)
    {
        // The extension is mapped to a format type, so the same size yields different directories
        // per format.
        int formatType = ImageFile.getFormatTypeToInt(ext);
        MediaBatchProfileResolution mbpr = new MediaBatchProfileResolution(resolutionSize, formatType);
        return mbpr.getRelativeDirectoryPath();
    } 
    
    /**
     * This method will return url for media type icon
     * 
     * @param mediaType
     */
    public static String getDefaultMediaTypeIconUrl(int mediaType)
    {
        // Builds a path like "/resources/images/luna-media-icons/<type>-thumbnail.gif" from the
        // lowercased media type name.
        return "/resources/images/luna-media-icons/" + ImageFile.getMediaTypeToString(mediaType).toLowerCase() + "-thumbnail.gif";
    } 
    
    /**
     * This method will return url for media extension icon
     * 
     * @param ext
     */
    public static String getDefaultMediaExtIconUrl(String ext)
    {
        // A null ext throws NullPointerException here.
        return "/resources/images/luna-media-icons/" + ext.toLowerCase() + "-thumbnail.gif";
    }

}
