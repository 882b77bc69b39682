package com.selrobex.drasator.api.search;

import com.selrobex.drasator.DrasatorException;

/**
 * <p>Provides search similar to Lucene on the database.</p>
 */
public interface Searcher {
		
	/**
	 * Configures the searcher to return at most theLimit results.
	 * 
	 * @param theLimit the maximum number of results to return
	 */
	Searcher limit(int theLimit);

	/**
	 * Tells the searcher to skip the first theOffset results.  Note when used with limit, only the next
	 * theLimit results past the offset are returned
	 * 
	 * @param theOffset The number of hits to skip
	 */
	Searcher offset(int theOffset);
	
	/**
	 * Sets the query which will be searched
	 * 
	 * @param theQuery the new query to search
	 * @return this, for method chaining
	 */
	Searcher query(String theQuery);

	/**
	 * <p>Sets the minimum score of results that will be returned.</p>
	 * 
	 * @param theScore Minimum score of results.
	 * @return this, for method chaining
	 */
	Searcher threshold(double theScore);

	/**
	 * <p>Attempts to search and return the results using the configured search options</p>
	 * 
	 * @return the results of the search
	 * @throws DrasatorException
	 */
	SearchResults search() throws DrasatorException;	
}
