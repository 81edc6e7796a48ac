// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.insight.core.domain;

public class User implements Authenticable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String username;

    public User(long id, String username) {
        this.id = id;
        this.username = username;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
