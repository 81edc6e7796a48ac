// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;

/**
 * The id of a collection on the editor server: a number (for example "506908071").
 */
public class LunaCollectionId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String idString;

    public LunaCollectionId(String idString) {
        this.idString = idString;
    }

    /** True when the id is an editor server collection number. */
    public boolean isValidCollection() {
        return idString != null && idString.matches("\\d+");
    }

    @Override
    public String toString() {
        return idString;
    }
}
