/*
 * Wraps a graph query result of statements so that reading past the last statement, or closing it,
 * also closes the database connection.
 */
package com.selrobex.drasator.api;

import com.selrobex.drasator.db.DatabaseConnection;

import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;

public final class ConnectionFinishGraphQueryResult extends ConnectionFinishQueryResult<Statement> implements GraphQueryResult {

    public ConnectionFinishGraphQueryResult(GraphQueryResult theResult, DatabaseConnection theConn) {
        super(theResult, theConn);
    }

    @Override
    public ConnectionFinishGraphQueryResult onClose(Runnable theRunnable) {
        super.onClose(theRunnable);

        return this;
    }

    /**
     * The cast always succeeds because the constructor only accepts a GraphQueryResult; no
     * connection check or subject binding happens here.
     */
    @Override
    public Map<String, String> getNamespaces() throws QueryEvaluationException {
        return ((GraphQueryResult) getResult()).getNamespaces();
    }
}
