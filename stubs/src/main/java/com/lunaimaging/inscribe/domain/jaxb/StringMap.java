// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain.jaxb;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** An ordered map of strings, written as a list of key/value entries. */
@XmlRootElement(name = "stringMap")
@XmlAccessorType(XmlAccessType.FIELD)
public class StringMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();

    public StringMap() {
    }

    public StringMap(Map<String, String> map) {
        fieldMap.putAll(map);
    }

    /** The entries in their order; the map is a LinkedHashMap. */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
