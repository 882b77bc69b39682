package com.selrobex.drasator.search;

/**
 * Represents search functionality used to locate values based on query terms.
 * 
 */
public interface SearchIndex {

	/**
	 * Called to release any resources held by this search index.
	 */
	public void close();

	/**
	 * Open a new connection to this index.
	 *
	 * @return the open connection
	 * @throws SearchException
	 */
	public SearchIndexConnection openConnection() throws SearchException;

	/**
	 * Deprecated. A Searchable can also be had from SearchIndexConnection.searchable() on an open
	 * connection.
	 */
	@Deprecated
	public <T> SearchableBuilder<T> searchable();
}
