// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.orion.editor.domain.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.lunaimaging.orion.editor.domain.InscribeMedia;

@XmlRootElement(name = "inscribeMediaList")
@XmlAccessorType(XmlAccessType.FIELD)
public class InscribeMediaList implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "inscribeMedia")
    private List<InscribeMedia> items = new ArrayList<InscribeMedia>();

    public InscribeMediaList() {
    }

    public InscribeMediaList(List<InscribeMedia> items) {
        this.items = items;
    }

    public List<InscribeMedia> getMedias() {
        return items;
    }
}
