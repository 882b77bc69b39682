/*
 * Security exception for credentials that did not match.
 */
package com.selrobex.drasator.security;

/**
 * This indicates that the supplied user credentials did not match
 */
public class DrasatorAuthenticationException extends DrasatorSecurityException{
	
	public DrasatorAuthenticationException () {
		super();
	}
	
	public DrasatorAuthenticationException (String theMessage) {
		super(theMessage);
	}
	
	public DrasatorAuthenticationException (String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}
	
	/**
	 * Uses the cause's message, or the cause's toString when that message is null, so a cause
	 * without a message still gives descriptive text.
	 */
	public DrasatorAuthenticationException (Throwable theCause) {
		super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
	}
}
