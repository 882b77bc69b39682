/*
 * Checked exception for storage failures. It extends Exception directly, not
 * DrasatorSecurityException, so catching security exceptions does not catch it.
 */
package com.selrobex.drasator.security;

public class PersistenceManagerException extends Exception {

    public PersistenceManagerException(String theMessage) {
        super(theMessage);
    }

    public PersistenceManagerException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    public PersistenceManagerException(Throwable theCause) {
        super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
