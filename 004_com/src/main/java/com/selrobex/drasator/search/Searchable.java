package com.selrobex.drasator.search;

import java.util.List;

/**
 * Represents a search index, for which searches can be executed
 */
public interface Searchable {
	/**
	 * Indicates there is no minimum score threshold.
	 */
	public static final double NO_MINIMUM_THRESHOLD = -1;

	/**
	 * Constant to indicate no limit
	 */
	public static final int NO_LIMIT = -1;

	/**
	 * Constant to indicate no offset
	 */
	public static final int NO_OFFSET = 0;

	/**
	 * Returns the minimum score threshold
	 */
	public double getThreshold();

	/**
	 * Sets the minimum score, below which results should be discarded.
	 */
	public void setThreshold(double theThreshold);

	/**
	 * Set a default limit for the number of results to return.
	 */
	public void setDefaultLimit(int theLimit);

	/**
	 * Whether the search should consider the score of a hit when returning results.  Implementations may choose to ignore
	 * this option if the index or query can not calculate scores.
	 *
	 * @param theScore whether scoring is required
	 */
	public void setRequiresScoring(boolean theScore);

	/**
	 * Executes the search with the given search string, limit and offset. The search string should be in a format appropriate for
	 * the underlying search index.
	 *
	 * @param theSearchStr the string which specifies the search to execute
	 * @param theLimit the maximum number of results to return
	 * @param theOffset the offset into the result list from which results should be returned.  An offset of zero will return
	 * the first n hits where n is the provided limit. An offset of n will return the n+1... hits.
	 * @return the list of results, ranked from highest to lowest score
	 */
	public List<InternalSearchResult> search(String theSearchStr, int theLimit, int theOffset) throws SearchException;

	/**
	 * Executes the search with the given search string. Returns the entire result set.
	 *
	 * @param theSearchStr the string which specifies the search to execute
	 * @return the list of results, ranked from highest to lowest score
	 */
	public List<InternalSearchResult> search(String theSearchStr) throws SearchException;

	/**
	 * Executes the search for the given search string.
	 *
	 * @param theSearchStr the string which specifies the search to execute
	 * @param theLimit the maximum number of results to return
	 * @param theOffset the offset into the result list from which results should be returned.  An offset of zero will return
	 * the first theLimit hits.
	 * @return the number of results in the search
	 */
	public int count(String theSearchStr, int theLimit, int theOffset) throws SearchException;
}
