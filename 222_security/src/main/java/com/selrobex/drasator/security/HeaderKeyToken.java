package com.selrobex.drasator.security;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * Simple key-value token that stores the name of the header token and the supplied secret key -
 * it's the header replacement for {@link org.apache.shiro.authc.UsernamePasswordToken}
 *
 *
 */
public class HeaderKeyToken implements AuthenticationToken {

    /**
     * The key token string
     */
    protected final String mToken;

    /**
     * The name of the HTTP header
     */
    protected final String mHeaderName;

    public HeaderKeyToken(String theHeaderName, String theToken) {
        mToken = theToken;
        mHeaderName = theHeaderName;
    }

    @Override
    public Object getPrincipal() {
        return mHeaderName;
    }

    @Override
    public Object getCredentials() {
        return mToken;
    }

    public String getHeaderName() {
        return mHeaderName;
    }
}
