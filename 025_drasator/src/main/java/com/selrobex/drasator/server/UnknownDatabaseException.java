/*
 * Exception for a request naming a database that does not exist; create formats the name into a
 * fixed message, e.g. create("sales") gives "Database 'sales' does not exist."
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * Exception indicating that an unknown database was requested.
 * 
 */
public final class UnknownDatabaseException extends DrasatorException {

	private static final long serialVersionUID = -7421422048354906425L;

	public UnknownDatabaseException(final String theMsg) {
		super(theMsg);
	}

	public static UnknownDatabaseException create(final String theDb) {
		return new UnknownDatabaseException(String.format("Database '%s' does not exist.", theDb));
	}
}
