package com.selrobex.drasator.api.search;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * <p>Represents a collection of search results.</p>
 * 
 */
public final class SearchResults {

	/**
	 * Search string used to obtain this search results.
	 */
	private String searchString;

	private CloseableIterator<SearchResult> results;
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
	public SearchResults(String searchString, final CloseableIterator<SearchResult> results, List<String> suggestions, int offset) {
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

    /**
     * The hits, best first; closing the iterator releases the search behind it
     */
    public CloseableIterator<SearchResult> iterator() {
        // Every call returns the same iterator instance, never a fresh one over the hits.
        return results;
    }
}
