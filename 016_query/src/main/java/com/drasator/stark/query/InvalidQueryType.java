package com.drasator.stark.query;

/**
 * A query is of another type (SELECT, ASK, CONSTRUCT, ...) than the one asked for.
 */
public class InvalidQueryType extends MalformedQuery {

    public InvalidQueryType(final String theMessage) {
        super(theMessage);
    }

    public InvalidQueryType(final Throwable theCause) {
        super(theCause);
    }

    public InvalidQueryType(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
