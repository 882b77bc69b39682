package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * An exception indicating that the state of a database is invalid
 *
 */
public final class InvalidDatabaseStateException extends DrasatorException {

	/**
	 * @param  theMessage The message
	 */
	public InvalidDatabaseStateException(final String theMessage) {
		// Carries only the given message; no cause is kept.
		super(theMessage);
	}
}
