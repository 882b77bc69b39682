package com.selrobex.drasator.security;

/**
 * Thrown when the name of a security resource is not a valid name, e.g. in a permission grant.
 */
public class ResourceInvalidNameException extends DrasatorSecurityException {

    public ResourceInvalidNameException() {
    }

    public ResourceInvalidNameException(String theMessage) {
        super(theMessage);
    }

    public ResourceInvalidNameException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * Reuses the cause's message, or its toString if it has none. The cause must not be null.
     */
    public ResourceInvalidNameException(Throwable theCause) {
        super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
