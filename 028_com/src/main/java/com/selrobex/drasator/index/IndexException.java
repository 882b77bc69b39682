package com.selrobex.drasator.index;

/**
 * <p>
 * An exception indicating some type of error while manipulating a Drasator index.
 * </p>
 */
public class IndexException extends Exception {

    public IndexException() {
        super();
    }

    public IndexException(final String theMessage) {
        super(theMessage);
    }

    public IndexException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * Falls back to the cause's toString when it has no message, so the message is never null.
     */
    public IndexException(final Throwable theCause) {
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
