/*
 * Option constants for database connections, in a class that cannot be instantiated. The last two
 * reuse the names and default values of the matching DatabaseOptions entries, so both read the
 * same key.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;

/**
 * Container class for options of {@link DatabaseConnectionImpl}.
 *
 */
public final class DatabaseConnectionOptions {

	private DatabaseConnectionOptions() {
		// Thrown so that even reflective instantiation fails.
		throw new AssertionError();
	}

	public static final Option<Boolean> REASONING_ALLOWED = Option.create("reasoning.allowed", true);
	public static final Option<Boolean> SEARCH_ALLOWED = Option.create("search.allowed", true);

	/**
	 * Copies the name and default of DatabaseOptions.STRICT_PARSING rather than defining its own.
	 */
	public static final Option<Boolean> STRICT_PARSING = Option.create(DatabaseOptions.STRICT_PARSING.getName(), DatabaseOptions.STRICT_PARSING.getDefaultValue());
	public static final Option<Boolean> PRESERVE_BNODE_IDS = Option.create(DatabaseOptions.PRESERVE_BNODE_IDS.getName(), DatabaseOptions.PRESERVE_BNODE_IDS.getDefaultValue());
}
