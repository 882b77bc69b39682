package com.selrobex.drasator.db;

/**
 * The states a Connectable moves through. GoingOffline and ComingOnline are the transitions
 * between Online and Offline.
 */
public enum ConnectableStates implements ConnectableState {

	/**
	 * The database is online
	 */
	Online,

	/**
	 * The database is moving from an online to offline state
	 */
	GoingOffline,

	/**
	 * The database is offline
	 */
	Offline,

	/**
	 * The database is moving from offline to online
	 */
	ComingOnline,

	/**
	 * The database exists but is not enabled to be operated on.
	 */
	Disabled
}
