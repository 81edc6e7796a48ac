// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.orion.editor.domain.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "batchSupplMediaList")
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchSupplMediaList implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "supplMediaList")
    private List<SupplMediaList> items = new ArrayList<SupplMediaList>();

    public BatchSupplMediaList() {
    }

    public BatchSupplMediaList(List<SupplMediaList> items) {
        this.items = items;
    }

    public List<SupplMediaList> getMediaSupplItems() {
        return items;
    }
}
