// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** One file of a media: a derivative at a resolution size, or the source, book or other file. */
@XmlRootElement(name = "imageResFile")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImageResFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private int sequence;
    private String resFileName;
    private int resolutionSize;
    private String format;
    private int width;
    private int height;
    private String spsUrl;
    private int mediaType;

    public ImageResFile() {
    }

    public ImageResFile(int sequence, String resFileName, int resolutionSize, String format,
                        int width, int height, String spsUrl, int mediaType) {
        this.sequence = sequence;
        this.resFileName = resFileName;
        this.resolutionSize = resolutionSize;
        this.format = format;
        this.width = width;
        this.height = height;
        this.spsUrl = spsUrl;
        this.mediaType = mediaType;
    }

    public String getResFileName() {
        return resFileName;
    }

    public int getResolutionSize() {
        return resolutionSize;
    }

    public String getFormat() {
        return format;
    }

    public String getSpsUrl() {
        return spsUrl;
    }

    public int getMediaType() {
        return mediaType;
    }
}
