package com.selrobex.drasator.query;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

/**
 * Edits the graph aliases of a database. Edits are kept until {@link #finish()} stores them.
 */
public interface GraphAliasesUpdater {

    /**
     * Adds graphs to the graphs the alias stands for, making the alias if it is new.
     */
    GraphAliasesUpdater add(IRI alias, Resource... graphs);

    /**
     * Removes graphs from the graphs the alias stands for; with no graphs, or when none is left, removes the alias.
     */
    GraphAliasesUpdater remove(IRI alias, Resource... graphs);

    /**
     * Removes every alias.
     */
    GraphAliasesUpdater removeAll();

    /**
     * Stores the edits made since the aliases were loaded or last stored.
     */
    void finish();
}
