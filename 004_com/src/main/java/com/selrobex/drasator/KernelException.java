package com.selrobex.drasator;

/**
 * {@link Exception} for {@link Kernel} exceptions
 * 
 */
public class KernelException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown through methods that declare only DrasatorException.
     */
    public KernelException(final Throwable theE) {
        super(theE);
    }

    public KernelException(final String theMessage) {
        super(theMessage);
    }

    public KernelException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
