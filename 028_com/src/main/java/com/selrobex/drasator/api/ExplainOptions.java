package com.selrobex.drasator.api;

import com.selrobex.common.base.Option;

/**
 * Drasator Explain Options
 *
 */
public class ExplainOptions {
	/**
	 * Generate a verbose explanation of the query plan
	 */
	public static final Option<Boolean> VERBOSE = Option.create("explain.verbose", false);

	/**
	 * Profile a query
	 */
	public static final Option<Boolean> PROFILE = Option.create("profile", false);
}
