// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.security.permission;

public class PermissionManager {

    /** The permission that grants use of the uploader. */
    public static String getLunaUploader() {
        return "uploader:use";
    }
}
