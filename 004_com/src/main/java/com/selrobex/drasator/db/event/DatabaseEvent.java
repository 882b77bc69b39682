package com.selrobex.drasator.db.event;

import java.util.EventObject;

/**
 * Base event class for database events.
 */
public abstract class DatabaseEvent extends EventObject {

	/**
	 * Create a new database event
	 */
	public DatabaseEvent(String theName) {
		super(theName);
	}

	@Override
	public String getSource() {
		// Every constructor passes a String name as the source, so this cast always holds.
		return (String)super.getSource();
	}
}
