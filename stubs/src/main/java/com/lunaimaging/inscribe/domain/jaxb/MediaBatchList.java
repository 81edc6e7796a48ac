// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain.jaxb;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.lunaimaging.inscribe.domain.MediaBatch;

@XmlRootElement(name = "mediaBatchList")
@XmlAccessorType(XmlAccessType.FIELD)
public class MediaBatchList implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "mediaBatch")
    private List<MediaBatch> items;

    public MediaBatchList() {
    }

    public MediaBatchList(List<MediaBatch> items) {
        this.items = items;
    }

    public List<MediaBatch> getMediaBatches() {
        return items;
    }
}
