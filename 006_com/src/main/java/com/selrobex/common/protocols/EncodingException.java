/*
 * Checked exception for encoding failures; wrapping a cause reuses the cause's message, or its
 * toString when that message is null.
 */
package com.selrobex.common.protocols;

public final class EncodingException extends Exception {

    public EncodingException(final String theMessage) {
        super(theMessage);
    }

    public EncodingException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }

    public EncodingException(final Throwable theCause) {
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
