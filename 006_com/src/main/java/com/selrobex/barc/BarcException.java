/*
 * Checked exception for BARC failures, built from a message, a cause, or both.
 */
package com.selrobex.barc;

public class BarcException extends Exception {

	public BarcException(final String theMsg) {
		super(theMsg);
	}

	public BarcException(final String theMsg, final Throwable theCause) {
		super(theMsg, theCause);
	}

	public BarcException(final Throwable theCause) {
		// When the cause has no message, its toString becomes the message.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}
}
