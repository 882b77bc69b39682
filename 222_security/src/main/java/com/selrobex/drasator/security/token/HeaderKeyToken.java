package com.selrobex.drasator.security.token;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * This is an authentication token that allows shiro to realize how this header token can be used to authenticate and authorize against.
 * Shiro has a Realm that uses this token and if configured correctly, will validate and find authorization.
 *
 * The principal will be the header name.
 * The credentials will be the token.
 */
public class HeaderKeyToken implements AuthenticationToken {

    protected final String mToken;
    protected final String mHeaderName;

    /**
     * The header name comes first and the token second. The realm accepts this token only when the
     * header name is exactly "bearer".
     */
    public HeaderKeyToken(String theHeaderName, String theToken) {
        super();
        mToken = theToken;
        mHeaderName = theHeaderName;
    }

    /**
     * The name of the header is the name of the kind, which should be available during the supports() call.
     *
     * @return The identity of this kind of token.
     */
    @Override
    public Object getPrincipal() {
        return mHeaderName;
    }

    /**
     * The actual header token is used as the credential.
     *
     * @return The credential the user attempts to use.
     */
    @Override
    public Object getCredentials() {
        return mToken;
    }

    /**
     * Returns the same value as getPrincipal(), typed as a String for the realm's supports()
     * check.
     */
    public String getHeaderName() {
        return mHeaderName;
    }
}
