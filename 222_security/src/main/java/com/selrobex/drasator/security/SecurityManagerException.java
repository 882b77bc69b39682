package com.selrobex.drasator.security;

/**
 * A generic security manager exception, when something goes wrong with the security manager.
 */
public class SecurityManagerException extends Exception {

	public SecurityManagerException(String theMessage) {
		super(theMessage);
	}

	public SecurityManagerException(String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}

	public SecurityManagerException(Throwable theCause) {
		// Uses the cause's toString() when it has no message, so the message is never null. A null
		// cause throws NullPointerException.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}
}
