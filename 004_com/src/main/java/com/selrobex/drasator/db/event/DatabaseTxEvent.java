package com.selrobex.drasator.db.event;

/**
 * <p>An event that will contain the number of currently open txs</p>
 * 
 */
public class DatabaseTxEvent extends DatabaseEvent {

	private final int mOpenTransactions;

	/**
	 * Stores the count exactly as passed, with no range check.
	 */
	public DatabaseTxEvent(String theName, int theOpenTransactions) {
		super(theName);
		
		mOpenTransactions = theOpenTransactions;
	}
	
	public int getOpenTransactions() {
		return mOpenTransactions;
	}
}
