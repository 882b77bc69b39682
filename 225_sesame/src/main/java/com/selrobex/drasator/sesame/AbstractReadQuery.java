package com.selrobex.drasator.sesame;

import com.selrobex.drasator.api.ReadQuery;

import org.openrdf.query.Query;

/**
 * Exposes a Drasator ReadQuery through the Sesame Query interface; subclasses fix the result type
 * T.
 */
abstract class AbstractReadQuery<T> extends AbstractQuery<T> implements Query {

    protected AbstractReadQuery(DrasatorRepositoryConnection theConn, ReadQuery<T> theQuery) {
        super(theConn, theQuery);
    }

    // Always reports no time limit
    @Override
    public int getMaxQueryTime() {
        return 0;
    }

    // The requested time limit is ignored
    @Override
    public void setMaxQueryTime(int theTime) {
    }
}
