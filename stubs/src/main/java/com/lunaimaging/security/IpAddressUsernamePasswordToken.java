// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.security;

import org.apache.shiro.authc.UsernamePasswordToken;

/** A username/password token that carries the IP address the sign-in came from, as its host. */
public class IpAddressUsernamePasswordToken extends UsernamePasswordToken {

    private static final long serialVersionUID = 1L;

    public IpAddressUsernamePasswordToken(String username, String password) {
        super(username, password);
    }

    public void setIpAddress(String ipAddress) {
        setHost(ipAddress);
    }
}
