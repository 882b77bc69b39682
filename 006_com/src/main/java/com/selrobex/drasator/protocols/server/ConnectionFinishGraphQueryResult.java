/*
 * Wraps a graph query result with its database connection, so that the base wrapper closes the
 * connection when the result is closed or fully read.
 */
package com.selrobex.drasator.protocols.server;

import com.selrobex.drasator.db.DatabaseConnection;

import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;

public final class ConnectionFinishGraphQueryResult extends ConnectionFinishQueryResult<Statement> implements GraphQueryResult {
    public ConnectionFinishGraphQueryResult(GraphQueryResult theResult, DatabaseConnection theConn) {
        super(theResult, theConn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getNamespaces() throws QueryEvaluationException {
        // Namespaces come straight from the wrapped result, and the cast holds because the
        // constructor only accepts a GraphQueryResult.
        return ((GraphQueryResult)getResult()).getNamespaces();
    }
}
