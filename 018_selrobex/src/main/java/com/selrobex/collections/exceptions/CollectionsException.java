package com.selrobex.collections.exceptions;

/**
 * Raised when an operation on a collections database (connecting, querying or updating its collections) fails;
 * usually wraps the cause.
 */
public class CollectionsException extends Exception {

	private static final long serialVersionUID = 1L;

	public CollectionsException(final String theMessage) {
		super(theMessage);
	}

	public CollectionsException(final Throwable theCause) {
		super(theCause);
	}

	public CollectionsException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
