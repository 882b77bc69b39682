/*
 * Authenticates a request from its Authorization header. Each header value is checked for the
 * configured prefix; the first that matches has its token extracted and trimmed. That token and
 * the prefix are wrapped in an HttpAuthorizationHeaderCredential and given to the identity manager
 * to verify. The outcome is reported to the security context under this mechanism's name, and no
 * challenge is ever sent.
 */
package com.drasator.http.server.undertow;

import io.undertow.security.api.AuthenticationMechanism;
import io.undertow.security.api.SecurityContext;
import io.undertow.security.idm.Account;
import io.undertow.security.idm.IdentityManager;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An authentication mechanism which looks up the token in the HTTP authorization header and
 * validates it against the given identity manager
 *
 */
public class HttpAuthorizationHeaderMechanism implements AuthenticationMechanism {


    private static final Logger LOGGER = LoggerFactory.getLogger(HttpAuthorizationHeaderMechanism.class);

    private final String name;

    private final String mPrefix;

    private final IdentityManager identityManager;

    /**
     * The prefix comes first and the mechanism name second; the name is what is passed to the
     * security context on success or failure.
     */
    public HttpAuthorizationHeaderMechanism(String prefixName, String mechanismName, final IdentityManager identityManager) {
        name = mechanismName;
        this.identityManager = identityManager;
        mPrefix = prefixName;
    }

    /**
     * Looks up authentication data and then tries to determine identity.
     */
    public AuthenticationMechanismOutcome authenticate(final HttpServerExchange exchange, final SecurityContext securityContext) {

        final List<String> authHeaders = exchange.getRequestHeaders().get(Headers.AUTHORIZATION);
        // With no Authorization header at all, the mechanism reports that it did not attempt
        // authentication.
        if(authHeaders == null) {
            return AuthenticationMechanismOutcome.NOT_ATTEMPTED;
        }

        // Only the first value with a matching prefix decides the outcome, because every branch
        // inside the match returns.
        for(String current : authHeaders) {
            // The prefix must be followed by a space; the scheme matches in any case (RFC 7235), so
            // "Bearer abc" and "bearer abc" match but "Bearerabc" does not.
            final String authPrefix = mPrefix +" ";
            if(current.regionMatches(true, 0, authPrefix, 0, authPrefix.length())) {
                // Text after the prefix is trimmed, so "Bearer  abc " gives the token "abc".
                final String token = current.substring(authPrefix.length()).trim();
                LOGGER.debug("Found the right authorization token of type {}", authPrefix);

                // A header holding only the prefix, such as "Bearer   ", leaves an empty token. It
                // returns NOT_AUTHENTICATED without calling the identity manager or recording a
                // failure.
                if(token != null && !token.equals("")) {
                    // The credential carries the configured prefix, not the casing found in the
                    // header.
                    final HttpAuthorizationHeaderCredential credential = new HttpAuthorizationHeaderCredential(mPrefix, token);

                    final Account account = identityManager.verify(credential);
                    final AuthenticationMechanismOutcome result;
                    if (account != null) {
                        securityContext.authenticationComplete(account, name, false);
                        result = AuthenticationMechanismOutcome.AUTHENTICATED;
                    } else {
                        securityContext.authenticationFailed("Authentication failed", name);
                        result = AuthenticationMechanismOutcome.NOT_AUTHENTICATED;
                    }
                    return result;
                } else {
                    return AuthenticationMechanismOutcome.NOT_AUTHENTICATED;
                }
            }
        }

        // The header is present, but none of its values carries this prefix.
        return AuthenticationMechanismOutcome.NOT_ATTEMPTED;
    }

    /**
     * Do nothing.
     */
    public ChallengeResult sendChallenge(final HttpServerExchange exchange, final SecurityContext securityContext) {
        // Always NOT_SENT, so this mechanism adds nothing to a 401 response.
        return ChallengeResult.NOT_SENT;
    }
}
