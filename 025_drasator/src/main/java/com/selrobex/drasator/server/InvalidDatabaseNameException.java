package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * An exception indicating that an invalid database name was used
 *
 */
public final class InvalidDatabaseNameException extends DrasatorException {

	/**
	 * @param  theMessage The message
	 */
	public InvalidDatabaseNameException(final String theMessage) {
		// Carries only the given message; no cause is kept.
		super(theMessage);
	}
}
