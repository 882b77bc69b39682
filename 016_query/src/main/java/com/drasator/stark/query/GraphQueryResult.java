package com.drasator.stark.query;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import javax.annotation.Nonnull;

/**
 * The statements of a CONSTRUCT or DESCRIBE query.
 */
public interface GraphQueryResult extends QueryResult<Statement> {

    /**
     * The namespaces of the results.
     */
    @Nonnull
    Namespaces namespaces() throws QueryExecutionFailure;
}
