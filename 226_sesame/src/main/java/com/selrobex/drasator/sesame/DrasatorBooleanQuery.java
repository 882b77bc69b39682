package com.selrobex.drasator.sesame;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ReadQuery;

import org.openrdf.query.BooleanQuery;
import org.openrdf.query.QueryEvaluationException;

/**
 * A Sesame ASK query answered by a Drasator boolean query.
 */
final class DrasatorBooleanQuery extends AbstractReadQuery<Boolean> implements BooleanQuery {

	DrasatorBooleanQuery(final DrasatorRepositoryConnection theConn, final ReadQuery<Boolean> theQuery) {
		super(theConn, theQuery);
	}

	@Override
	public boolean evaluate() throws QueryEvaluationException {
		try {
			// A query that gives no answer counts as false.
			return Boolean.TRUE.equals(getQuery().execute());
		}
		catch (DrasatorException e) {
			throw new QueryEvaluationException(e);
		}
	}
}
