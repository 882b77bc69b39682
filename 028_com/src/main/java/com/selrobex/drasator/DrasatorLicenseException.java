package com.selrobex.drasator;

/**
 * Unchecked, so license checks can throw it through methods that don't declare it.
 */
public final class DrasatorLicenseException extends RuntimeException {

    /**
     * Create a new {@code DrasatorLicenseException} instance.
     */
    public DrasatorLicenseException() {
        super();
    }

    /**
     * Create a new {@code DrasatorLicenseException} instance.
     *
     * @param theMessage   the error message.
     * @param theCause the cause of the error.
     */
    public DrasatorLicenseException(final String theMessage,
                                   final Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * Create a new {@code DrasatorLicenseException} instance.
     *
     * @param theMessage   the error message.
     */
    public DrasatorLicenseException(final String theMessage) {
        super(theMessage);
    }

    /**
     * Create a new {@code DrasatorLicenseException} instance.
     *
     * @param theCause the cause.
     */
    public DrasatorLicenseException(final Throwable theCause) {
        // Uses the cause's message, or its toString when the message is null; new IOException()
        // gives "java.io.IOException". A null cause throws NullPointerException.
        super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
    }


}
