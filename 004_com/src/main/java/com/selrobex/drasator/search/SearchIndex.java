package com.selrobex.drasator.search;

/**
 * close() declares no checked exception, so try-with-resources needs no catch.
 */
public interface SearchIndex extends AutoCloseable {
	/**
	 * Release the underlying resources for this index
	 */
	@Override
	void close();

	/**
	 * Open up a connection which can be used for searching and reading data
	 */
	SearchIndexConnection openConnection() throws SearchException;

}
