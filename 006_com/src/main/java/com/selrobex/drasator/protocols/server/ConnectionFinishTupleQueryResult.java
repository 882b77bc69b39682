/*
 * Tuple results get the same connection-closing wrapper, with the binding names passed through to
 * the wrapped result.
 */
package com.selrobex.drasator.protocols.server;

import com.selrobex.drasator.db.DatabaseConnection;

import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * Automatically free the connection when the underlying {@link org.openrdf.query.TupleQueryResult} has been exhausted
 */
public final class ConnectionFinishTupleQueryResult extends ConnectionFinishQueryResult<BindingSet> implements TupleQueryResult {
    public ConnectionFinishTupleQueryResult(TupleQueryResult theResult, DatabaseConnection theConn) {
        super(theResult, theConn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getBindingNames() throws QueryEvaluationException {
        // The cast cannot fail, since the constructor only takes a TupleQueryResult.
        return ((TupleQueryResult)getResult()).getBindingNames();
    }
}
