/*
 * Checked exception for failed authentication; the cause-only constructor takes its message from
 * the cause, falling back to the cause's toString when that message is null.
 */
package com.selrobex.common.protocols;

public final class AuthenticationException extends Exception {

    public AuthenticationException(final String theMsg) {
        super(theMsg);
    }

    public AuthenticationException(final String theMsg, final Throwable theCause) {
        super(theMsg, theCause);
    }

    public AuthenticationException(final Throwable theCause) {
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
