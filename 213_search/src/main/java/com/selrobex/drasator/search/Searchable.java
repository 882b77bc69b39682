package com.selrobex.drasator.search;

/**
 * An interface used to perform searches.
 * 
 */
public interface Searchable {

	/**
	 *
	 * Get the query similarity threshold used when finding fuzzy terms.
	 *
	 * @return The minimum required similarity score for a query term to be used.
	 */
	public double getThreshold();

	/**
	 *
	 * Set the query similarity threshold used when finding fuzzy terms.
	 *
	 * @param theThreshold The minimum required similarity score for a query term to be used.
	 */
	public void setThreshold(final double theThreshold);

	/**
	 *
	 * @return the default number of hits to return
	 */
	public int getDefaultLimit();

	/**
	 * Set the default number of hits to return
	 *
	 * @param theLimit the number of hits
	 */
	public void setDefaultLimit(int theLimit);

	/**
	 * Perform the requested query
	 *
	 * @param qs the query string
	 * @param theOffset the offset into the returned result set
	 * @param theLimit the maximum number of hits in the result set
	 * @return the search results
	 * @throws SearchException if there was an error while performing the search
	 */
	public InternalSearchResults search(String qs, final long[] theContexts, final int theOffset, int theLimit) throws SearchException;

	/**
	 * Perform a default query
	 * 
	 * @see #search(String, long[], int, int)
	 */
	public InternalSearchResults search(String qs, final int theOffset, int theLimit) throws SearchException;

	/**
	 * Perform default query within no offset and default maximum size.
	 * 
	 * @see #search(String, long[], int, int)
	 */
	public InternalSearchResults search(final String qs, final long[] theContexts) throws SearchException;

	/**
	 * Perform a query with only the query string.
	 * 
	 * @see #search(String, long[], int, int)
	 */
	public InternalSearchResults search(final String theQueryString) throws SearchException;
}
