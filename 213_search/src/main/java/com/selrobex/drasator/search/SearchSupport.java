package com.selrobex.drasator.search;

/**
 * Used for querying search information
 *
 */
public interface SearchSupport {
    
    /**
     * Get the strategy for indexing the underlying data store
     */
    IndexingStrategy getIndexingStrategy();

	/**
	 * Supplies the SearchIndexFactory used to create or rebuild search indexes.
	 */
	SearchIndexFactory getIndexFactory();
}
