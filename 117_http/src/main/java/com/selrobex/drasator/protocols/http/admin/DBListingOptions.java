package com.selrobex.drasator.protocols.http.admin;

import java.util.Collection;

/**
 * 
 * An object representing the list of databases.
 * 
 */
public final class DBListingOptions extends JsonOptionsObject {

	private Collection<String> databases;

	/**
	 * databases stays null until setDatabases is called, so getDatabases may return null.
	 */
	public DBListingOptions() {
		super();
	}

	public DBListingOptions(final Collection<String> theDatabases) {
		super();
		// The collection is kept by reference, not copied.
		this.databases = theDatabases;
	}

	/**
	 * @return the databases
	 */
	public Collection<String> getDatabases() {
		return databases;
	}

	/**
	 * @param databases
	 *            the databases to set
	 */
	public void setDatabases(final Collection<String> databases) {
		this.databases = databases;
	}
	
}
