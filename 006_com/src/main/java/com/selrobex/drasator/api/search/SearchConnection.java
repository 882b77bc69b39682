package com.selrobex.drasator.api.search;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;

/**
 * Interface for Drasator connections which support text queries of the Database.
 *
 */
public interface SearchConnection extends Connection {

    /**
     * A threshold indicating there is no required minimum score for results returned from a query. The call to
     * {@link com.selrobex.drasator.api.search.Searcher#threshold(double)} can be elided when this is desired.
     */
    public static final float NO_MINIMUM_THRESHOLD = -1.0f;

    /**
     * The default limit for query results.
     */
    public static final int DEFAULT_LIMIT = 50;

    /**
     * The URI for the text match query predicate.
     */
    public static final String MATCH_PREDICATE = "http://jena.hpl.hp.com/ARQ/property#textMatch";

    /**
     * Return a new {@link com.selrobex.drasator.api.search.Searcher} that can be used to perform a text query of
     * the Database.
     *
     * @return              the new {@code Searcher}
     * @throws DrasatorException if there is an unexpected error
     */
    public Searcher search() throws DrasatorException;

}
