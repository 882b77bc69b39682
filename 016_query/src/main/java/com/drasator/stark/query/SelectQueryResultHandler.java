package com.drasator.stark.query;

import com.drasator.stark.query.io.QueryResultHandlerException;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Receives the solutions of a SELECT query: the variables first, then each solution, between start and end.
 */
public interface SelectQueryResultHandler {

    default void start() throws QueryResultHandlerException {
    }

    void variables(@Nonnull List<String> theVariables) throws QueryResultHandlerException;

    void handle(@Nonnull BindingSet theBindings) throws QueryResultHandlerException;

    default void end() throws QueryResultHandlerException {
    }

    /**
     * The links of the results (from a SPARQL results document).
     */
    default void links(@Nonnull final List<String> theLinks) throws QueryResultHandlerException {
    }
}
