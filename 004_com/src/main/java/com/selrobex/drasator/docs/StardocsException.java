/*
 * Unchecked exception carrying a message, a cause, or both.
 */
package com.selrobex.drasator.docs;

public class StardocsException extends RuntimeException {

	public StardocsException(String theMessage) {
		super(theMessage);
	}

	public StardocsException(String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}

	/**
	 * Uses the cause's toString as the message when its own message is null.
	 */
	public StardocsException(Throwable theCause) {
		super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(),
		      theCause);
	}
}
