// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.insight.core.domain;

import java.io.Serializable;

/** Something that can sign in, such as a user. */
public interface Authenticable extends Serializable {

    long getId();
}
