// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.lunaimaging.inscribe.domain.ImageResFile;

@XmlRootElement(name = "imageResFileList")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImageResFileList implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "imageResFile")
    private List<ImageResFile> items = new ArrayList<ImageResFile>();

    public ImageResFileList() {
    }

    public ImageResFileList(List<ImageResFile> items) {
        this.items = items;
    }

    public List<ImageResFile> getImageResFiles() {
        return items;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }
}
