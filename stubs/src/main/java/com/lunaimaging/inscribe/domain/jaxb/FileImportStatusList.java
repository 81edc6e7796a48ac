// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.lunaimaging.inscribe.domain.FileImportStatus;

@XmlRootElement(name = "fileImportStatusList")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileImportStatusList implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "fileImportStatus")
    private List<FileImportStatus> items = new ArrayList<FileImportStatus>();

    public FileImportStatusList() {
    }

    public FileImportStatusList(List<FileImportStatus> items) {
        this.items = items;
    }

    public List<FileImportStatus> getFileImportStatusList() {
        return items;
    }
}
