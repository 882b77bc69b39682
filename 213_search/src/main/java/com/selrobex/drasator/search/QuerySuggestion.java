package com.selrobex.drasator.search;

import org.apache.lucene.search.Query;

/**
 * 
 * Will suggest query modifications based on the input
 * 
 */
public interface QuerySuggestion {
           
    /**
     * Suggest a new query based on the existing <tt>query</tt>.
     * 
     * @param query the existing query
     * @return a new query based on the existing one
     */
    public Query suggest(final Query query);
}
