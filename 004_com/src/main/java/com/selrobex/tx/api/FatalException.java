package com.selrobex.tx.api;

/**
 * Raised when a transaction can no longer be brought to a known outcome, e.g. its log can't be written; the transaction is in-doubt and requires recovery.
 */
public class FatalException extends Exception {
	private static final long serialVersionUID = 1L;

	public FatalException(final String theMessage) {
		super(theMessage);
	}

	public FatalException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public FatalException(final Throwable theCause) {
		super(theCause);
	}
}
