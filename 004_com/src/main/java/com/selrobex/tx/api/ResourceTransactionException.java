package com.selrobex.tx.api;

/**
 * Raised by a resource transaction when one of its operations fails.
 */
public class ResourceTransactionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ResourceTransactionException(final String theMessage) {
		super(theMessage);
	}

	public ResourceTransactionException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public ResourceTransactionException(final Throwable theCause) {
		super(theCause);
	}
}
