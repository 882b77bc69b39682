/*
 * Adds exception handling around Undertow's GSSAPI mechanism: the constructor passes its arguments
 * straight to the parent, and authenticate runs the parent's negotiation but turns any runtime
 * exception it throws into an outcome. Errors and checked exceptions are not caught.
 */
package com.drasator.http.server.undertow;

import io.undertow.security.api.GSSAPIServerSubjectFactory;
import io.undertow.security.api.SecurityContext;
import io.undertow.security.idm.IdentityManager;
import io.undertow.security.impl.GSSAPIAuthenticationMechanism;
import io.undertow.server.HttpServerExchange;

import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kerberos (SPNEGO) authentication of the server's requests. A failed negotiation is logged, and leaves the request
 * to the other mechanisms instead of failing it.
 */
final class DrasatorGSSAPIAuthenticationMechanism extends GSSAPIAuthenticationMechanism {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorGSSAPIAuthenticationMechanism.class);

    DrasatorGSSAPIAuthenticationMechanism(final GSSAPIServerSubjectFactory theSubjectFactory,
                                          final IdentityManager theIdentityManager,
                                          final Oid... theSupportedMechanisms) {
        super(theSubjectFactory, theIdentityManager, theSupportedMechanisms);
    }

    @Override
    public AuthenticationMechanismOutcome authenticate(final HttpServerExchange theExchange, final SecurityContext theSecurityContext) {
        try {
            return super.authenticate(theExchange, theSecurityContext);
        }
        catch (RuntimeException e) {
            // The warning carries only the exception's message, which keeps routine negotiation
            // failures to one log line.
            LOGGER.warn("Kerberos authentication failed: {}", e.getMessage());
            // The full stack trace is logged only when debug logging is enabled for this class.
            LOGGER.debug("Kerberos authentication failed", e);
            // Without this return, the exception would leave the security handler.
            return AuthenticationMechanismOutcome.NOT_AUTHENTICATED;
        }
    }
}
