/*
 * Base of the security exceptions in this package, extending DrasatorException. Every one of them
 * except PersistenceManagerException derives from it, so catching it covers the rest.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.DrasatorException;

/**
 * This is a generic class for Security related exceptions
 */
public class DrasatorSecurityException extends DrasatorException {
	
	public DrasatorSecurityException () {
		super();
	}
	
	public DrasatorSecurityException (String theMessage) {
		super(theMessage);
	}
	
	public DrasatorSecurityException (String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}
	
	/**
	 * Falls back to the cause's toString when the cause's message is null.
	 */
	public DrasatorSecurityException (Throwable theCause) {
		super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
	}
}
