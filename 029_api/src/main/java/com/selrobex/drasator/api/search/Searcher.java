package com.selrobex.drasator.api.search;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Resource;

/**
 * <p>Interface to allow searching against a database's full-text search indexes.</p>
 */
public interface Searcher {

	/**
	 * Specify one or more contexts to be included in this search.
	 *
	 * @param theGraphs the contexts to include in this search
	 * @return this {@link com.selrobex.drasator.api.search.Searcher} instance for further configuration
	 */
	Searcher in(Resource... theGraphs);

	/**
	 * <p>Set the maximum number of results that can be returned.</p>
	 *
	 * @param theLimit the maximum number of results
	 * @return this {@link com.selrobex.drasator.api.search.Searcher} instance for further configuration
	 */
	Searcher limit(int theLimit);

	/**
	 * <p>Set the offset into the search results where the search will start.</p>
	 *
	 * <p>For example, an offset of {@code 5} would be the 6th result in the result set.</p>
	 *
	 * <p>If not specified, the default is {@code 0}.</p>
	 *
	 * @param theOffset the offset into the search results
	 * @return this {@link com.selrobex.drasator.api.search.Searcher} instance for further configuration
	 */
	Searcher offset(int theOffset);

	/**
	 * <p>Set the search string.</p>
	 *
	 * @param theQuery the search string to pass on to the search service
	 * @return this {@link com.selrobex.drasator.api.search.Searcher} instance for further configuration
	 */
	Searcher query(String theQuery);

	/**
	 * <p>Set the required score that results have to be to be considered hits. Results with scores
	 * below this threshold will be ignored.</p>
	 *
	 * <p>If not specified, or {@code -1} is specified, a score threshold will not be used.</p>
	 *
	 * @param theThreshold the threshold for search scores that search results must meet to be a hit
	 * @return this {@link com.selrobex.drasator.api.search.Searcher} instance for further configuration
	 */
	Searcher threshold(double theThreshold);
	
	/**
     * Set whether or not a "semantic search" should be done.
	 *
     * @param theSemantic {@code true} to perform a semantic search
     * @return this {@link com.selrobex.drasator.api.search.Searcher} instance for further configuration
     */
    Searcher semantic(boolean theSemantic);

	/**
	 * <p>Perform a search for resources matching the parameters specified with the appropriate set of methods.</p>
	 *
	 * @return the set of search results as a result of this search
	 * @throws com.selrobex.drasator.DrasatorException if the search fails
	 */
	SearchResults search() throws DrasatorException;
}
