/*
 * Wraps a tuple query result of binding sets so that the database connection closes once the rows
 * are read or the result is closed.
 */
package com.selrobex.drasator.api;

import com.selrobex.drasator.db.DatabaseConnection;

import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

public final class ConnectionFinishTupleQueryResult extends ConnectionFinishQueryResult<BindingSet> implements TupleQueryResult {

    public ConnectionFinishTupleQueryResult(TupleQueryResult theResult, DatabaseConnection theConn) {
        super(theResult, theConn);
    }

    @Override
    public ConnectionFinishTupleQueryResult onClose(Runnable theRunnable) {
        super.onClose(theRunnable);

        return this;
    }

    /**
     * The cast always succeeds because the constructor only accepts a TupleQueryResult; no
     * connection check or subject binding happens here.
     */
    @Override
    public List<String> getBindingNames() throws QueryEvaluationException {
        return ((TupleQueryResult) getResult()).getBindingNames();
    }
}
