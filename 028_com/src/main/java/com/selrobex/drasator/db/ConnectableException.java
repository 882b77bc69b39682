package com.selrobex.drasator.db;

/**
 * <p>Base exception for runtime general fatal errors dealing with modules. These are not intended to
 * be recovered from, but to be forwarded up the stack to the client.</p>
 *
 */
public class ConnectableException extends RuntimeException {

	/**
	 * Constructor
	 *
	 * @param theCause the cause of the exception
	 */
	public ConnectableException(Throwable theCause) {
		// Unchecked, so it can pass through methods that declare no checked exception, carrying
		// the cause up to the client.
		super(theCause);
	}

	/**
	 * Constructor
	 *
	 * @param theMessage the exception's message
	 */
	public ConnectableException(final String theMessage) {
		super(theMessage);
	}

	/**
	 * Constructor
	 *
	 * @param theMessage The exception's message
	 * @param theCause The exception's cause
	 */
	public ConnectableException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
