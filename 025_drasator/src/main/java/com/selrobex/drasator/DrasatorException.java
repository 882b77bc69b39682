package com.selrobex.drasator;

/**
 * <p>
 * A common superclass for errors generated within the Drasator context.  Unlike {@link org.openrdf.repository.RepositoryException}'s, this
 * is a checked exception.
 * </p>
 *
 */
public class DrasatorException extends Exception {

	public DrasatorException() {
	}

	public DrasatorException(final String theMessage) {
		super(theMessage);
	}

	public DrasatorException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	/**
	 * theCause must be non-null. Its message, which may be null, becomes this exception's message.
	 */
	public DrasatorException(final Throwable theCause) {
		super(theCause.getMessage(), theCause);
	}
}
