package com.drasator.starrocks;

/**
 * Raised by the native storage layer when one of its operations fails.
 */
public class StarrocksException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StarrocksException(final String theMessage) {
        super(theMessage);
    }

    public StarrocksException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
