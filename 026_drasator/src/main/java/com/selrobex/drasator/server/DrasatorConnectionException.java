/*
 * Signals a connection failure as a DrasatorException; each constructor hands its arguments
 * straight to the superclass.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

public class DrasatorConnectionException extends DrasatorException {

    public DrasatorConnectionException() {
        super();
    }

    /**
     * @param theMessage
     */
    public DrasatorConnectionException(final String theMessage) {
        super(theMessage);
    }

    /**
     * @param theMessage
     * @param theCause
     */
    public DrasatorConnectionException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * @param theCause
     */
    public DrasatorConnectionException(final Throwable theCause) {
        // Falls back to the cause's toString when the cause has no message, so a bare
        // NullPointerException yields "java.lang.NullPointerException"; a null cause throws here.
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
