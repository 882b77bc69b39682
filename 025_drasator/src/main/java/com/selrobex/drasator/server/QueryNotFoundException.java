package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * An exception indicating that an attempt was made to retrieve a query not existing in Drasator.
 *
 */
public final class QueryNotFoundException extends DrasatorException {

	/**
	 * @param  theMessage The message
	 */
	public QueryNotFoundException(String theMessage) {
		// Carries only the given message; no cause or query state is kept.
		super(theMessage);
	}
}
