// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.orion.editor.domain;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.lunaimaging.inscribe.domain.MediaBatchElement;

/**
 * One row of a batch: a media, a record, or a media linked to a record. Without a media it holds
 * an empty media (id 0); without a record the record id is null. The field values are those of
 * the fields asked for, in their order.
 */
@XmlRootElement(name = "inscribeMediaRecord")
@XmlAccessorType(XmlAccessType.FIELD)
public class InscribeMediaRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String recordId;
    private InscribeMedia media = new InscribeMedia();
    private LinkedHashMap<String, String> fieldValueMap = new LinkedHashMap<String, String>();

    @XmlElement(name = "supplElement")
    private List<MediaBatchElement> supplElementList;

    public InscribeMediaRecord() {
    }

    public InscribeMediaRecord(long id, InscribeMedia media, String recordId, Map<String, String> fieldValueMap) {
        this.id = id;
        this.recordId = recordId;
        if (media != null) {
            this.media = media;
        }
        if (fieldValueMap != null) {
            this.fieldValueMap.putAll(fieldValueMap);
        }
    }

    public long getId() {
        return id;
    }

    public String getRecordId() {
        return recordId;
    }

    public InscribeMedia getMedia() {
        return media;
    }

    public long getMediaId() {
        return media == null ? 0 : media.getMediaId();
    }

    public Map<String, String> getFieldValueMap() {
        return fieldValueMap;
    }

    public List<MediaBatchElement> getSupplElementList() {
        return supplElementList;
    }

    public void setSupplElementList(List<MediaBatchElement> supplElementList) {
        this.supplElementList = supplElementList;
    }
}
