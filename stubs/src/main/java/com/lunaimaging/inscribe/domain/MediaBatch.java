// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mediaBatch")
@XmlAccessorType(XmlAccessType.FIELD)
public class MediaBatch implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Batch type of a book batch; other batches use 0. */
    public static final int BATCH_TYPE_BOOK = 1;

    private long batchId = -1;
    private String batchName;
    private int batchType;

    @XmlElement(name = "batchElement")
    private List<MediaBatchElement> batchElements = new ArrayList<MediaBatchElement>();

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public int getBatchType() {
        return batchType;
    }

    public void setBatchType(int batchType) {
        this.batchType = batchType;
    }

    public boolean isBookBatch() {
        return batchType == BATCH_TYPE_BOOK;
    }

    public List<MediaBatchElement> getBatchElements() {
        return batchElements;
    }
}
