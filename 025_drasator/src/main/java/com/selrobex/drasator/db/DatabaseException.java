/*
 * Checked database-level exception built from a message, a cause, or both.
 */
package com.selrobex.drasator.db;

public class DatabaseException extends Exception {

	public DatabaseException(String theMsg) {
		super(theMsg);
	}
	public DatabaseException(Throwable theCause) {
		// A cause that has no message contributes its toString text instead, so the wrapper still
		// gets descriptive text.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}

	public DatabaseException(String theMsg, Throwable theCause) {
		super(theMsg, theCause);
	}
}
