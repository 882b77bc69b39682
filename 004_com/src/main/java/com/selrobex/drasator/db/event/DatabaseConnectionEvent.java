package com.selrobex.drasator.db.event;

/**
 * A database connection event.
 */
public class DatabaseConnectionEvent extends DatabaseEvent {

	private final int mOpenConnections;
	private final int mOpenTransactions;

	/**
	 * Create a new database event
	 */
	public DatabaseConnectionEvent(String theName, int theOpenConnections, int theOpenTransactions) {
		super(theName);
		mOpenConnections = theOpenConnections;
		// The counts are stored as given and are not checked for range or consistency.
		mOpenTransactions = theOpenTransactions;
	}

	/**
	 * Returns the number of open connections to the database.
	 */
	public int getOpenConnections() {
		return mOpenConnections;
	}

	/**
	 * Returns the number of open transactions on the database when this event was created.
	 */
	public int getOpenTransactions() {
		return mOpenTransactions;
	}
}
