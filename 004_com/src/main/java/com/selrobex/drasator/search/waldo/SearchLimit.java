package com.selrobex.drasator.search.waldo;

/**
 * <p>Determines whether to limit the amount of documents added to the indexer</p>
 *
 */
public interface SearchLimit {

    /**
     * No limits at all: Integer.MAX_VALUE for queries and Long.MAX_VALUE for indexing.
     */
    SearchLimit UNLIMITED = new SearchLimit() {

       @Override
       public int getQueryLimit() {
           return Integer.MAX_VALUE;
       }
           
       @Override
       public long getIndexLimit() {
           return Long.MAX_VALUE;
       }
    };

    /**
     * Return the limit to index.
     *
     * @return the limit.
     */
    long getIndexLimit();

    /**
     * Return the limit to query.
     *
     * @return the limit.
     */
    int getQueryLimit();

    /**
     * Tell whether query result materialization is limited.
     * 
     * @param theLimit the query limit
     * @return whether the limit differs from the unlimited query limit
     */
    static boolean isQueryLimited(long theLimit) {
        // Any value other than Integer.MAX_VALUE counts as limited, including long values larger
        // than it.
        return theLimit != UNLIMITED.getQueryLimit();
    }
}
