package com.selrobex.tx.api;

/**
 * Raised when a transaction id names no known transaction, or no transaction is current.
 */
public class UnknownTransactionException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownTransactionException(final String theMessage) {
		super(theMessage);
	}

	public UnknownTransactionException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public UnknownTransactionException(final Throwable theCause) {
		super(theCause);
	}
}
