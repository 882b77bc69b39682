package com.selrobex.drasator.search;

/**
 * Internal state of full-text search index. It's stored as a database option
 */
public enum SearchIndexState {
    Clean,
    /**
     * Dirty is the default of SEARCH_INDEX_STATE in SearchOptions.
     */
    Dirty,
    Phantoms,
}
