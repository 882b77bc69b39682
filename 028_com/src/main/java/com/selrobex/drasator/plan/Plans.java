/*
 * Declares planning option keys, two of which take their defaults from the matching database
 * options, and hands out one shared unmodifiable, empty Options instance as the planning default.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.DatabaseOptions;

/**
 * <p>Plan option settings</p>
 *
 */
public final class Plans {

    private Plans() {
        // Throwing here blocks instantiation even through reflection.
        throw new AssertionError();
    }

    public static final Option<Boolean> QUERY_ALL_GRAPHS = Option.create("query.all.graphs", false);
    public static final Option<Boolean> STRICT_PARSING = Option.create("strict.parsing", DatabaseOptions.STRICT_PARSING.getDefaultValue());
    public static final Option<Boolean> PRESERVE_BNODE_IDS = Option.create("preserve.bnode.ids", DatabaseOptions.PRESERVE_BNODE_IDS.getDefaultValue());

    /**
     * Wrapped as unmodifiable so the single instance returned by defaults() cannot be changed by
     * any caller.
     */
    private static final Options DEFAULT_OPTIONS = Options.unmodifiable(Options.create());

    /**
     * Returns the default options to be used for planning.
     */
    public static Options defaults() {
        return DEFAULT_OPTIONS;
    }
}
