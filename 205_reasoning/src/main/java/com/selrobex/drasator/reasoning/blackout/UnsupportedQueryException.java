/*
 * A checked exception for queries the reasoning layer cannot handle; the cause-only constructor
 * reuses the cause's message.
 */
package com.selrobex.drasator.reasoning.blackout;

public class UnsupportedQueryException extends Exception {

    public UnsupportedQueryException() {
    }

    public UnsupportedQueryException(String theMessage) {
        super(theMessage);
    }

    public UnsupportedQueryException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    public UnsupportedQueryException(Throwable theCause) {
        super(theCause.getMessage(), theCause);
    }
}
