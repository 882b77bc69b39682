/*
 * Checked exception carrying a message, and optionally a cause, about a database consistency
 * problem.
 */
package com.selrobex.drasator.db;

public final class DatabaseConsistencyException extends Exception {

	public DatabaseConsistencyException(String theMsg) {
		super(theMsg);
	}

	public DatabaseConsistencyException(String theMsg, Throwable theCause) {
		super(theMsg, theCause);
	}

}
