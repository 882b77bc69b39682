package com.selrobex.drasator.search;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;

/**
 * Represents the results of a <tt>search</tt>.
 *
 */
public final class InternalSearchResults implements Iterable<InternalSearchResult> {
        
    /** The search string which yielded the results */
    private String searchString;
    
    /** The results of the search */
    private List<InternalSearchResult> results; 
    
    /** The suggested query terms */
    private List<String> suggestions;
    
    /** The offset */
    private int offset;
    
    /**
     * Create new search results based on the given <tt>list</tt> and <tt>searchString</tt>.
     * 
     * @param theQuery a {@link String} 
     * @param results a {@link List} of {@link InternalSearchResult} instances
     */
    public InternalSearchResults(final String theQuery,
                         final List<InternalSearchResult> results,
                         final List<String> suggestions,
                         final int offset) {
        // Results and suggestions must not be null, but theQuery may be. Both lists are stored as
        // given, so later changes by the caller show through every accessor.
        Preconditions.checkNotNull(results, "Search results cannot be null");
        Preconditions.checkNotNull(suggestions, "Search suggestions cannot be null");

        this.searchString = theQuery;
        this.results      = results;
        this.suggestions  = suggestions;
        // The offset is not range checked; a negative value is kept as is.
        this.offset       = offset;
    }
    
    /**
     * Returns the offset where these search results start.
     * 
     * @return an int value
     */
    public int getOffset() {
        return offset;
    }
    
    /**
     * Get the list of search results.
     * 
     * @return the list of the search results
     */
    public List<InternalSearchResult> getResultList() {
        return results;
    }
        
    /**
     * Returns {@code true} when there are no search results.
     * 
     * @return {@code true} if empty, {@code false} otherwise
     */
    public boolean isEmpty() {
        return results.isEmpty();
    }
    
    /**
     * Return the search string this instance represents
     * 
     * @return the search string
     */
    public String getSearchString() {
        return searchString;
    }
        
    /**
     * Get the suggestions
     */
    public List<String> getSuggestions() {
        return suggestions;
    }
    
    @Override
    public Iterator<InternalSearchResult> iterator(){
        // Removing through this iterator changes the stored results, if the list allows removal.
        return results.iterator();
    }

	public int size() {
	    return results.size();
    }
}
