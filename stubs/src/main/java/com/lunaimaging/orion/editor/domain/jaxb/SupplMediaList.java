// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.orion.editor.domain.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.lunaimaging.inscribe.domain.MediaBatchElement;

@XmlRootElement(name = "supplMediaList")
@XmlAccessorType(XmlAccessType.FIELD)
public class SupplMediaList implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "batchElement")
    private List<MediaBatchElement> items = new ArrayList<MediaBatchElement>();

    public SupplMediaList() {
    }

    public SupplMediaList(List<MediaBatchElement> items) {
        this.items = items;
    }

    public List<MediaBatchElement> getBatchElements() {
        return items;
    }
}
