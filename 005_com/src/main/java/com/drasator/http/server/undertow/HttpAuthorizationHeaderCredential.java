package com.drasator.http.server.undertow;

import io.undertow.security.idm.Credential;

/**
 * Credential holding a token taken from the HTTP authorization header, along with its prefix
 *
 */
public class HttpAuthorizationHeaderCredential implements Credential {

    /**
     * The scheme prefix without its trailing space.
     */
    public final String mTokenPrefix;

    /**
     * Text after the prefix and space, trimmed, and non-empty when built by the mechanism.
     */
    public final String mToken;

    public HttpAuthorizationHeaderCredential(String theTokenPrefix, String theToken) {
        mTokenPrefix = theTokenPrefix;
        mToken = theToken;
    }
}
