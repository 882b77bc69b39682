package com.selrobex.tx.api.logging;

/**
 * Raised when the records of a transaction log contradict each other, e.g. a transaction that commits without having begun.
 */
public class InconsistentLogException extends Exception {
	private static final long serialVersionUID = 1L;

	public InconsistentLogException(final String theMessage) {
		super(theMessage);
	}

	public InconsistentLogException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
