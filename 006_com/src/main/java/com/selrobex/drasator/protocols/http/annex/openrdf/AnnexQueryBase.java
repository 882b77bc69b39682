/*
 * Shared base for the openrdf query adapters: execute runs the wrapped Drasator query and returns
 * its typed result.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import org.openrdf.query.Query;
import org.openrdf.query.QueryEvaluationException;

abstract class AnnexQueryBase<T> extends AnnexOperation<T> implements Query {

    protected AnnexQueryBase(com.selrobex.drasator.query.Query<T> theQuery) {
        super(theQuery);
    }

    protected final T execute() throws QueryEvaluationException {
        return mQuery.execute();
    }

    @Override
    public int getMaxQueryTime() {
        // Always reports 0, and setMaxQueryTime ignores its argument, so a caller's time limit has
        // no effect.
        return 0;
    }

    @Override
    public void setMaxQueryTime(int theMaxQueryTime) {

    }
}
