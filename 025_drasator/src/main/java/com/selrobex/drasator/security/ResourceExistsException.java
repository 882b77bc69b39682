/*
 * Signals an attempt to add a resource that is already present, as the add and addRole methods
 * declare; it is a DrasatorSecurityException.
 */
package com.selrobex.drasator.security;

public class ResourceExistsException extends DrasatorSecurityException {

    public ResourceExistsException() {
    }

    public ResourceExistsException(String theMessage) {
        super(theMessage);
    }

    public ResourceExistsException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    public ResourceExistsException(Throwable theCause) {
        super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
