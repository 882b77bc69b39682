package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.query.LazyGraphAliases;

/**
 * Options for various graph alias operations
 * <p/>
 *
 */
public class GraphAliasesOptions {

    /**
     * The name of the {@link LazyGraphAliases} from which a database should get its graph aliases
     */
    public static final Option<LazyGraphAliases> GRAPH_ALIASES = Option.create("connection.graph.aliases", null);

    /**
     * True if aliases from default graph to named graphs referenced in {@link #GRAPH_ALIASES} should be
     * refreshed.
     */
    public static final Option<Boolean> REFRESH_GRAPH_ALIASES = Option.create("connection.graph.aliases.refresh", false);
}
