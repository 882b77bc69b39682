package com.selrobex.drasator;

/**
 * <p>Base unchecked exception for Drasator.</p>
 *
 */
public class DrasatorException extends RuntimeException {

    /**
     * <p>Create a new {@link DrasatorException}.</p>
     */
    public DrasatorException() {
    }

    /**
     * <p>Create a new {@link DrasatorException} with the provided message.</p>
     *
     * @param theMessage the exception message
     */
    public DrasatorException(final String theMessage) {
        super(theMessage);
    }

    /**
     * <p>Create a new {@link DrasatorException} with the provided message and underlying cause.</p>
     *
     * @param theMessage the exception message
     * @param theCause   the underlying cause
     */
    public DrasatorException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * <p>Create a new {@link DrasatorException} with the provided cause.</p>
     *
     * @param theCause the underlying cause
     */
    public DrasatorException(final Throwable theCause) {
        // theCause must not be null, since its message is read. The message is the cause's own
        // message, not its toString.
        super(theCause.getMessage(), theCause);
    }
}
