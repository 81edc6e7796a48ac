// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.lunaimaging.inscribe.domain.Collection;

@XmlRootElement(name = "collectionList")
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectionList implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "collection")
    private List<Collection> items = new ArrayList<Collection>();

    public CollectionList() {
    }

    public CollectionList(List<Collection> items) {
        this.items = items;
    }

    public List<Collection> getCollections() {
        return items;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }
}
