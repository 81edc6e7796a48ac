// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.orion.editor.domain.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

@XmlRootElement(name = "inscribeMediaRecordList")
@XmlAccessorType(XmlAccessType.FIELD)
public class InscribeMediaRecordList implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "inscribeMediaRecord")
    private List<InscribeMediaRecord> items = new ArrayList<InscribeMediaRecord>();

    public InscribeMediaRecordList() {
    }

    public InscribeMediaRecordList(List<InscribeMediaRecord> items) {
        this.items = items;
    }

    public List<InscribeMediaRecord> getInscribeMediaRecords() {
        return items;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }
}
