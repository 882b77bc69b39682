package com.drasator.stark.query;

import com.drasator.stark.io.RDFHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Functions on query results.
 */
public final class QueryResults {

    private QueryResults() {
        throw new AssertionError();
    }

    /**
     * Hand the solutions to the handler (start, variables, each solution, end), and close the result; returns the
     * number of solutions.
     */
    public static long report(@Nonnull final SelectQueryResult theResult, @Nonnull final SelectQueryResultHandler theHandler) {
        try {
            long aCount = 0;
            theHandler.start();
            theHandler.variables(theResult.variables());
            while (theResult.hasNext()) {
                theHandler.handle(theResult.next());
                aCount++;
            }
            theHandler.end();
            return aCount;
        }
        finally {
            theResult.close();
        }
    }

    /**
     * Hand the namespaces and statements to the handler between its start and end, and close the result; returns the
     * number of statements.
     */
    public static long report(@Nonnull final GraphQueryResult theResult, @Nonnull final RDFHandler theHandler) {
        try {
            long aCount = 0;
            theHandler.start();
            theResult.namespaces().forEach(aNs -> theHandler.namespace(aNs.prefix(), aNs.iri()));
            while (theResult.hasNext()) {
                theHandler.handle(theResult.next());
                aCount++;
            }
            theHandler.end();
            return aCount;
        }
        finally {
            theResult.close();
        }
    }

    /**
     * The remaining results in a list; the result is closed.
     */
    @Nonnull
    public static <T> List<T> toList(@Nonnull final QueryResult<T> theResult) {
        try {
            final List<T> aList = new ArrayList<>();
            theResult.forEachRemaining(aList::add);
            return aList;
        }
        finally {
            theResult.close();
        }
    }

    /**
     * The first result, if there is one; the result is closed.
     */
    @Nonnull
    public static <T> Optional<T> singleResult(@Nonnull final QueryResult<T> theResult) {
        try {
            return theResult.hasNext() ? Optional.ofNullable(theResult.next()) : Optional.empty();
        }
        finally {
            theResult.close();
        }
    }

    /**
     * Read the result to its end and close it; returns the number of results.
     */
    public static long consume(@Nonnull final QueryResult<?> theResult) {
        try {
            long aCount = 0;
            while (theResult.hasNext()) {
                theResult.next();
                aCount++;
            }
            return aCount;
        }
        finally {
            theResult.close();
        }
    }
}
