// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** A media created on the server from uploaded files; an id of 0 or less means none was made. */
@XmlRootElement(name = "media")
@XmlAccessorType(XmlAccessType.FIELD)
public class Media implements Serializable {

    private static final long serialVersionUID = 1L;

    private long mediaId;

    public Media() {
    }

    public Media(long mediaId) {
        this.mediaId = mediaId;
    }

    public long getMediaId() {
        return mediaId;
    }
}
