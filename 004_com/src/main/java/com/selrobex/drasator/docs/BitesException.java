package com.selrobex.drasator.docs;

/**
 * An {@link RuntimeException} for functions BITES components to signal failures to clients.
 *
 */
public class BitesException extends RuntimeException {
    public BitesException(String theMessage) {
        super(theMessage);
    }

    public BitesException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    public BitesException(Throwable theCause) {
        // If the cause has no message, its toString is used instead, so the message taken from the
        // cause is never null.
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
