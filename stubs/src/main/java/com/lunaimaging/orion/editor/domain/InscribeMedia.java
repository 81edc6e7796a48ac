// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.orion.editor.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** A media of the editor; an id of 0 means no media. urlSize0 is the URL of the smallest image. */
@XmlRootElement(name = "inscribeMedia")
@XmlAccessorType(XmlAccessType.FIELD)
public class InscribeMedia implements Serializable {

    private static final long serialVersionUID = 1L;

    private long mediaId;
    private String fileName;
    private String fileExt;
    private int type;
    private String urlSize0;

    public InscribeMedia() {
    }

    public InscribeMedia(long mediaId, String fileName, String fileExt, int type, String urlSize0) {
        this.mediaId = mediaId;
        this.fileName = fileName;
        this.fileExt = fileExt;
        this.type = type;
        this.urlSize0 = urlSize0;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileExt() {
        return fileExt;
    }

    public int getType() {
        return type;
    }

    public String getUrlSize0() {
        return urlSize0;
    }
}
