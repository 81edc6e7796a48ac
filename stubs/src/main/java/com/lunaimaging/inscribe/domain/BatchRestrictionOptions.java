// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** A restriction of a batch's media to some users, applied at a given time. */
@XmlRootElement(name = "batchRestrictionOptions")
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchRestrictionOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private long batchId;
    private String query;
    private int restrictionType;

    @XmlElement(name = "permittedUser")
    private List<String> permittedUserList = new ArrayList<String>();

    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime runAt;

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getRestrictionType() {
        return restrictionType;
    }

    public void setRestrictionType(int restrictionType) {
        this.restrictionType = restrictionType;
    }

    public List<String> getPermittedUserList() {
        return permittedUserList;
    }

    public void setPermittedUserList(List<String> permittedUserList) {
        this.permittedUserList = permittedUserList;
    }

    public LocalDateTime getRunAt() {
        return runAt;
    }

    public void setRunAt(LocalDateTime runAt) {
        this.runAt = runAt;
    }

    /** Writes the time in ISO-8601 form. */
    public static class LocalDateTimeAdapter extends XmlAdapter<String, LocalDateTime> {

        @Override
        public LocalDateTime unmarshal(String text) {
            return text == null ? null : LocalDateTime.parse(text);
        }

        @Override
        public String marshal(LocalDateTime time) {
            return time == null ? null : time.toString();
        }
    }
}
