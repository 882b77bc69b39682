package com.drasator.stark.query;

/**
 * A query named (a stored query, or a running query's id) does not exist.
 */
public class UnknownQuery extends QueryExecutionFailure {

    public UnknownQuery(final String theMessage) {
        super(theMessage);
    }

    public UnknownQuery(final Throwable theCause) {
        super(theCause);
    }

    public UnknownQuery(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
