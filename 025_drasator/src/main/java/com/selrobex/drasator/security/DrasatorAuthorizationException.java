package com.selrobex.drasator.security;

/**
 * This indicates that a security exception has occurred and that the
 * instigation of the exception has not been authorized to perform the requested action
 */
public class DrasatorAuthorizationException extends DrasatorSecurityException {

	/**
	 * The caller lacks permission for the action.
	 */
	public DrasatorAuthorizationException() {
	}

	public DrasatorAuthorizationException(String theMessage) {
		super(theMessage);
	}

	public DrasatorAuthorizationException(String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}

	/**
	 * Copies the cause's message, or uses its toString when the message is null. The cause must
	 * not be null.
	 */
	public DrasatorAuthorizationException(Throwable theCause) {
		super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
	}
}
