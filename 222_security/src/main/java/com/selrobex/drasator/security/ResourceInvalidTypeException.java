package com.selrobex.drasator.security;

/**
 * Thrown when a security resource type is not one the server knows, e.g. in a permission grant.
 */
public class ResourceInvalidTypeException extends DrasatorSecurityException {

    public ResourceInvalidTypeException() {
    }

    public ResourceInvalidTypeException(String theMessage) {
        super(theMessage);
    }

    public ResourceInvalidTypeException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * Reuses the cause's message, or its toString if it has none. The cause must not be null.
     */
    public ResourceInvalidTypeException(Throwable theCause) {
        super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
