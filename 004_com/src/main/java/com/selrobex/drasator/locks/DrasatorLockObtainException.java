/*
 * Checked exception raised when an inter-process lock cannot be obtained, carrying a message and
 * optionally a cause.
 */
package com.selrobex.drasator.locks;

public class DrasatorLockObtainException extends Exception {
    public DrasatorLockObtainException(String theMsg) {
        super(theMsg);
    }

    public DrasatorLockObtainException(String theMsg, Throwable theCause) {
        super(theMsg, theCause);
    }
}
