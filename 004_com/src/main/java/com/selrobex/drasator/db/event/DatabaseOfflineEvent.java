package com.selrobex.drasator.db.event;

/**
 * An event which is fired when a database goes offline.
 */
public final class DatabaseOfflineEvent extends DatabaseEvent {

	private final boolean mHardOffline;
	private final boolean mIsExternal;

	/**
	 * Create a new database offline event
	 */
	public DatabaseOfflineEvent(String theName, boolean theIsHardOffline, boolean theIsExternal) {
		super(theName);

		// Both flags are stored as given; nothing here requires or excludes any combination of
		// them.
		mHardOffline = theIsHardOffline;
		mIsExternal = theIsExternal;
	}

	/**
	 * Returns true if the database went offline as a result of an error state
	 */
	public boolean isHardOffline() {
		return mHardOffline;
	}

	/**
	 * Returns true if the database went offline as a result of a signal external to the database itself
	 */
	public boolean isExternal() {
		return mIsExternal;
	}
}
