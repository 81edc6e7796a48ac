// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One file of a media batch. Status: 0 uploaded, 1 media created, 2 failed, 4 linking attempted.
 * A top-level element is its own parent; the pages of a book have the book element as parent.
 */
@XmlRootElement(name = "mediaBatchElement")
@XmlAccessorType(XmlAccessType.FIELD)
public class MediaBatchElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private long batchElementId;
    private int parentElementId;
    private String srcFilePath;
    private String srcFileName;
    private int elementStatus;
    private int googleCloudStatus;
    private Date processedTime;
    private Media media;

    public MediaBatchElement() {
    }

    public MediaBatchElement(String srcFilePath, String srcFileName) {
        this.srcFilePath = srcFilePath;
        this.srcFileName = srcFileName;
    }

    public long getBatchElementId() {
        return batchElementId;
    }

    public void setBatchElementId(long batchElementId) {
        this.batchElementId = batchElementId;
    }

    public int getParentElementId() {
        return parentElementId;
    }

    public void setParentElementId(int parentElementId) {
        this.parentElementId = parentElementId;
    }

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public String getSrcFileName() {
        return srcFileName;
    }

    public int getElementStatus() {
        return elementStatus;
    }

    public void setElementStatus(int elementStatus) {
        this.elementStatus = elementStatus;
    }

    public int getGoogleCloudStatus() {
        return googleCloudStatus;
    }

    public void setGoogleCloudStatus(int googleCloudStatus) {
        this.googleCloudStatus = googleCloudStatus;
    }

    public Date getProcessedTime() {
        return processedTime;
    }

    /** Keeps a plain copy of the given time. */
    public void setProcessedTime(Date processedTime) {
        this.processedTime = processedTime == null ? null : new Date(processedTime.getTime());
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }
}
