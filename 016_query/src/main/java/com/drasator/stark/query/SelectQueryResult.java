package com.drasator.stark.query;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The solutions of a SELECT query.
 */
public interface SelectQueryResult extends QueryResult<BindingSet> {

    /**
     * The projected variables, in order.
     */
    @Nonnull
    List<String> variables() throws QueryExecutionFailure;
}
