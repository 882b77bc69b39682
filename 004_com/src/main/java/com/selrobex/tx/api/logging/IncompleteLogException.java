package com.selrobex.tx.api.logging;

/**
 * Raised when a transaction log lacks records that its other records call for.
 */
public class IncompleteLogException extends Exception {
	private static final long serialVersionUID = 1L;

	public IncompleteLogException(final String theMessage) {
		super(theMessage);
	}

	public IncompleteLogException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
