package com.clarkparsia.blackout;

/**
 * Thrown when a query can't be turned into a query clause, or can't be answered by rewriting.
 */
public class InvalidQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidQueryException() {
		super("The query cannot be rewritten");
	}

	public InvalidQueryException(final String theMessage) {
		super(theMessage);
	}
}
