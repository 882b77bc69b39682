package com.selrobex.drasator.plan.parser;

import com.drasator.stark.query.MalformedQuery;

/**
 * Indicates if there was an error parsing a query.
 *
 */
public class QueryParseException extends MalformedQuery {

    /**
     * Being a MalformedQuery, this is also caught by handlers written for that type.
     */
    public QueryParseException(final String theMessage) {
        super(theMessage);
    }
    
    public QueryParseException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
