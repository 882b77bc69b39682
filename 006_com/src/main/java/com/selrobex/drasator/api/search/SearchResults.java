package com.selrobex.drasator.api.search;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.SupportsIteration;
import com.google.common.base.Preconditions;

import java.util.List;

import org.openrdf.query.QueryEvaluationException;

/**
 * <p>Represents a collection of search results.</p>
 * 
 */
public final class SearchResults implements SupportsIteration<SearchResult, QueryEvaluationException> {

	/**
	 * Search string used to obtain this search results.
	 */
	private String searchString;

	private Iteration<SearchResult, QueryEvaluationException> results;
	private List<String> suggestions;

	/**
	 * Offset of the results.
	 */
	private int offset;

	/**
	 * Returns a new the set of search results.
	 * 
	 * @param results the iterable collection of results
	 */
	public SearchResults(String searchString, final Iteration<SearchResult, QueryEvaluationException> results, List<String> suggestions, int offset) {
		// These throw NullPointerException for null results or suggestions. A null searchString is
		// accepted as is.
		Preconditions.checkNotNull(results, "Search results cannot be null");
		Preconditions.checkNotNull(suggestions, "Search suggestions cannot be null");

		this.searchString = searchString;
		this.results = results;
		this.suggestions = suggestions;
		this.offset = offset;
	}

    /**
	 * Gets offset number of the search result.
	 * 
	 * @return offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Returns the search string.
	 * 
	 * @return search string
	 */
	public String getSearchString() {
		return searchString;
	}

    @Override
    public Iteration<SearchResult, QueryEvaluationException> iteration() {
        // Every call returns the same Iteration instance, never a fresh one over the hits.
        return results;
    }
}
