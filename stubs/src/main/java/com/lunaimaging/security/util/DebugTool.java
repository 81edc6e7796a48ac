// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.security.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.lunaimaging.insight.core.domain.User;

public class DebugTool {

    /** A user with this name; its id is derived from the name, so it is the same on every call. */
    public static User getUser(String username) {
        long id = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & Long.MAX_VALUE;
        return new User(id, username);
    }
}
