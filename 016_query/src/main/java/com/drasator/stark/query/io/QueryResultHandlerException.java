package com.drasator.stark.query.io;

/**
 * A handler of query results could not handle them.
 */
public class QueryResultHandlerException extends RuntimeException {

    public QueryResultHandlerException(final String theMessage) {
        super(theMessage);
    }

    public QueryResultHandlerException(final Throwable theCause) {
        super(theCause);
    }

    public QueryResultHandlerException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
