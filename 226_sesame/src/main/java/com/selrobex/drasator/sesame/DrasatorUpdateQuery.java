/*
 * Adapts a Drasator update query to Sesame's Update interface, running it on execute and
 * rethrowing any DrasatorException as UpdateExecutionException.
 */
package com.selrobex.drasator.sesame;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.UpdateQuery;

import org.openrdf.query.Update;
import org.openrdf.query.UpdateExecutionException;

/**
 * <p>A Sesame Update using a Drasator Connection.</p>
 */
final class DrasatorUpdateQuery extends AbstractQuery implements Update {
	public DrasatorUpdateQuery(final DrasatorRepositoryConnection theConn, final UpdateQuery theQuery) {
		super(theConn, theQuery);
	}

    @Override
    protected UpdateQuery getQuery() {
        // The constructor accepts only an UpdateQuery and passes it up to AbstractQuery, and this
        // narrowing cast depends on that.
        return (UpdateQuery)super.getQuery();
    }

    @Override
	public void execute() throws UpdateExecutionException {
		try {
			getQuery().execute();
		}
		catch (DrasatorException e) {
			throw new UpdateExecutionException(e);
		}
	}
}
