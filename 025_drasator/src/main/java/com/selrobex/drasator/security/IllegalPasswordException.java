/*
 * Security exception for a rejected password, declared by add(User, char[]) and setPassword in
 * SecureSystemSecurityManager.
 */
package com.selrobex.drasator.security;

public class IllegalPasswordException extends DrasatorSecurityException {
    public IllegalPasswordException(String theMessage) {
        super(theMessage);
    }

    public IllegalPasswordException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * Uses the cause's toString when its message is null.
     */
    public IllegalPasswordException(Throwable theCause) {
        super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
