package com.selrobex.drasator.search;

/**
 * Search exception
 *
 */
public class SearchException extends Exception {
	/**
	 * Creates a new instance of <code>SearchException</code> without detail message.
	 */
	public SearchException() {
	}

	/**
	 * Constructs an instance of <code>SearchException</code> with the specified detail message.
	 *
	 * @param theMessage the detail message.
	 */
	public SearchException(String theMessage) {
		super(theMessage);
	}

	/**
	 * Constructs a new throwable with the specified detail message and cause.
	 *
	 * @param theMessage the message
	 * @param theCause the cause
	 */
	public SearchException(String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}

	/**
	 * Constructs a new throwable with the cause. The message is set to the cause or toString of the cause.
	 *
	 * @param theCause the cause
	 */
	public SearchException(Throwable theCause) {
		// The cause's message is preferred, with toString() used when that message is null.
		// Passing a null cause throws NullPointerException.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}

}
