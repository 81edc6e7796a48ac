// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "collection")
@XmlAccessorType(XmlAccessType.FIELD)
public class Collection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String collectionId;
    private String collectionName;
    private boolean imageAnalysisEnabled;
    private boolean isUploadSource;

    public Collection() {
    }

    public Collection(String collectionId, String collectionName) {
        this.collectionId = collectionId;
        this.collectionName = collectionName;
    }

    public LunaCollectionId getId() {
        return new LunaCollectionId(collectionId);
    }

    public String getCollectionIdString() {
        return collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public boolean getImageAnalysisEnabled() {
        return imageAnalysisEnabled;
    }

    public void setImageAnalysisEnabled(boolean imageAnalysisEnabled) {
        this.imageAnalysisEnabled = imageAnalysisEnabled;
    }

    public boolean getIsUploadSource() {
        return isUploadSource;
    }

    public void setIsUploadSource(boolean isUploadSource) {
        this.isUploadSource = isUploadSource;
    }
}
