// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** How the import of one record data file went. */
@XmlRootElement(name = "fileImportStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileImportStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private String status;
    private int totalRecordCount;
    private int successfulRecordCount;

    @XmlElement(name = "message")
    private List<String> messages = new ArrayList<String>();

    public FileImportStatus() {
    }

    public FileImportStatus(String fileName, String status, int totalRecordCount,
                            int successfulRecordCount, List<String> messages) {
        this.fileName = fileName;
        this.status = status;
        this.totalRecordCount = totalRecordCount;
        this.successfulRecordCount = successfulRecordCount;
        this.messages = messages;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStatus() {
        return status;
    }

    public int getTotalRecordCount() {
        return totalRecordCount;
    }

    public int getSuccessfulRecordCount() {
        return successfulRecordCount;
    }

    public List<String> getMessages() {
        return messages;
    }
}
