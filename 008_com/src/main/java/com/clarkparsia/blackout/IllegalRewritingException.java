package com.clarkparsia.blackout;

/**
 * Thrown when a rewriting is asked for that the rewriter does not support.
 */
public class IllegalRewritingException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalRewritingException(final String theMessage) {
		super(theMessage);
	}

	public IllegalRewritingException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
