/*
 * Signals that a named user, role, resource or permission does not exist; it extends
 * DrasatorSecurityException.
 */
package com.selrobex.drasator.security;

public class ResourceNotFoundException extends DrasatorSecurityException {

    public ResourceNotFoundException() {
    }

    public ResourceNotFoundException(String theMessage) {
        super(theMessage);
    }

    public ResourceNotFoundException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * Uses the cause's toString when the cause's message is null.
     */
    public ResourceNotFoundException(Throwable theCause) {
        super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
