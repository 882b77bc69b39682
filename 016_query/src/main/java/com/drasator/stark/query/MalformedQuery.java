package com.drasator.stark.query;

/**
 * A query is not valid: it cannot be parsed, or it uses what the engine does not accept.
 */
public class MalformedQuery extends RuntimeException {

    public MalformedQuery(final String theMessage) {
        super(theMessage);
    }

    public MalformedQuery(final Throwable theCause) {
        super(theCause);
    }

    public MalformedQuery(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
