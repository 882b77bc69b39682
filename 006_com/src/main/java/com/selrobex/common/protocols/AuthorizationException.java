/*
 * Checked exception for denied authorization, open to subclassing; wrapping a cause reuses the
 * cause's message, or its toString when that message is null.
 */
package com.selrobex.common.protocols;

public class AuthorizationException extends Exception {

    public AuthorizationException(final String theMsg) {
        super(theMsg);
    }

    public AuthorizationException(final String theMsg, final Throwable theCause) {
        super(theMsg, theCause);
    }

    public AuthorizationException(final Throwable theCause) {
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
