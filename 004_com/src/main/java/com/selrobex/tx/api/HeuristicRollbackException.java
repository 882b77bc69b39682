package com.selrobex.tx.api;

/**
 * Raised when a transaction could not commit and all its resources were rolled back.
 */
public class HeuristicRollbackException extends Exception {
	private static final long serialVersionUID = 1L;

	public HeuristicRollbackException(final String theMessage) {
		super(theMessage);
	}

	public HeuristicRollbackException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public HeuristicRollbackException(final Throwable theCause) {
		super(theCause);
	}
}
