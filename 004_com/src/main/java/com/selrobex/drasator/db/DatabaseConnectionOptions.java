package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;

/**
 * <p>Database connection options</p>
 *
 */
public final class DatabaseConnectionOptions {
	
	/**
	 * Holds only option constants; the constructor throws so the class is never instantiated, even
	 * reflectively.
	 */
	private DatabaseConnectionOptions() {
		throw new AssertionError();
	}

	/**
     * Whether reasoning is allowed on the connection; defaults to true.
     */
	public static final Option<Boolean> REASONING_ALLOWED = Option.create("reasoning.allowed", true);
    
	/**
     * Whether search is allowed on the connection; defaults to true.
     */
	public static final Option<Boolean> SEARCH_ALLOWED = Option.create("search.allowed", true);
	
}
