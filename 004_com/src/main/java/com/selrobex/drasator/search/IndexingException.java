package com.selrobex.drasator.search;

/**
 * Indexing exception
 *
 */
public class IndexingException extends Exception {
	/**
	 * Creates a new instance of <code>IndexingException</code> without detail message.
	 */
	public IndexingException() {
	}

	/**
	 * Constructs an instance of <code>IndexingException</code> with the specified detail message.
	 *
	 * @param theMessage the detail message.
	 */
	public IndexingException(String theMessage) {
		super(theMessage);
	}

	/**
	 * Constructs a new throwable with the specified detail message and cause.
	 *
	 * @param theMessage the message
	 * @param theCause the cause
	 */
	public IndexingException(String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}

	/**
	 * Constructs a new throwable with the cause. The message is set to the cause or toString of the cause.
	 *
	 * @param theCause the cause
	 */
	public IndexingException(Throwable theCause) {
		// The cause's own message is preferred, falling back to its toString() only when that
		// message is null. A null cause throws NullPointerException here.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}
}
