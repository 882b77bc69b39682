package com.selrobex.drasator.db.event;

/**
 * An event which is fired when a database goes online.
 */
public final class DatabaseOnlineEvent extends DatabaseEvent {

	/**
	 * Create a new database online event
	 */
	public DatabaseOnlineEvent(final String theName) {
		// The database name becomes the event source returned by getSource.
		super(theName);
	}
}
