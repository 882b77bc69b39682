package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * An exception indicating that an attempt was made to create a database that already
 * exists.
 *
 */
public final class DatabaseExistsException extends DrasatorException {

	/**
	 * @param  theMessage The message
	 */
	public DatabaseExistsException(final String theMessage) {
		// Carries only the given message; no cause or other state is kept.
		super(theMessage);
	}

	/**
	 * @param  theMessage The message
	 * @param  theCause the error the server answered with
	 */
	public DatabaseExistsException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
