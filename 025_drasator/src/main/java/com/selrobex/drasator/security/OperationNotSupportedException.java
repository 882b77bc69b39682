/*
 * Security exception for a refused operation, declared by delete(User), setUserEnabled and
 * setSuperuser in SecureSystemSecurityManager.
 */
package com.selrobex.drasator.security;

public class OperationNotSupportedException extends DrasatorSecurityException {

    public OperationNotSupportedException(String theMessage) {
        super(theMessage);
    }

    public OperationNotSupportedException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    public OperationNotSupportedException(Throwable theCause) {
        // Takes the cause's toString when the cause's message is null.
        super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
