package com.selrobex.tx.api;

/**
 * Raised when some resources of a transaction committed and others rolled back.
 */
public class HeuristicMixedException extends Exception {
	private static final long serialVersionUID = 1L;

	public HeuristicMixedException(final String theMessage) {
		super(theMessage);
	}

	public HeuristicMixedException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public HeuristicMixedException(final Throwable theCause) {
		super(theCause);
	}
}
