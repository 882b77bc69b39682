/*
 * Declares the named options a database connection reads, each with its default: reasoning and
 * search on, reasoning type NONE, strict parsing, blank node ids not preserved.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.reasoning.api.ReasoningType;

public final class DatabaseConnectionOptions {

	/**
	 * Always throws, so not even reflection can create an instance.
	 */
	private DatabaseConnectionOptions() {
		throw new AssertionError();
	}

	public static final Option<Boolean> REASONING_ENABLED = Option.create("reasoning.enabled", true);

	public static final Option<Boolean> SEARCH_ENABLED = Option.create("search.enabled", true);

	public static final Option<ReasoningType> REASONING_TYPE = Option.create("reasoning", ReasoningType.NONE);

	public static final Option<Boolean> STRICT_PARSING = Option.create("strict.parsing", true);

	public static final Option<Boolean> PRESERVE_BNODE_IDS = Option.create("bnodes.preserve.id", false);

	/**
	 * Created without a default value, unlike the others.
	 */
	public static final Option<Boolean> DISABLE_CASCADE = Option.create("disable.cascade");
}
