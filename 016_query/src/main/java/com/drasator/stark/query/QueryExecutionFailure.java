package com.drasator.stark.query;

/**
 * A query could not be run, or its results could not be read.
 */
public class QueryExecutionFailure extends RuntimeException {

    public QueryExecutionFailure(final String theMessage) {
        super(theMessage);
    }

    public QueryExecutionFailure(final Throwable theCause) {
        super(theCause);
    }

    public QueryExecutionFailure(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * The failure for an error the engine has already logged, e.g. one reported through an
     * {@link java.util.concurrent.ExecutionException}: a QueryExecutionFailure cause is returned as it is, any other
     * cause is wrapped with its message.
     */
    public static QueryExecutionFailure forLoggedError(final Throwable theError) {
        Throwable aCause = theError;
        while (aCause instanceof java.util.concurrent.ExecutionException && aCause.getCause() != null) {
            aCause = aCause.getCause();
        }
        if (aCause instanceof QueryExecutionFailure) {
            return (QueryExecutionFailure) aCause;
        }
        return new QueryExecutionFailure(aCause.getMessage() == null ? aCause.toString() : aCause.getMessage(), aCause);
    }
}
