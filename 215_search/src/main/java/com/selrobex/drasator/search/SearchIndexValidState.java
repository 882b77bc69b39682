package com.selrobex.drasator.search;

/**
 * State of the search index.
 */
public enum SearchIndexValidState {
	/**
	 * The index is clean.
	 */
	CLEAN,
	/**
	 * Default value of SearchOptions.SEARCH_INDEX_STATE.
	 */
	DIRTY,
	REALLY_DIRTY
}
