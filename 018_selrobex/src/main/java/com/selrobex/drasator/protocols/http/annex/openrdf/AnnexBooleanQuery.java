/*
 * Runs the wrapped Drasator query through the base class and answers Sesame's evaluate() with the
 * first value of the resulting BooleanQueryResult.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.drasator.query.Query;

import org.openrdf.query.BooleanQuery;
import org.openrdf.query.QueryEvaluationException;

/**
 * Adapts a Drasator boolean query to the Sesame BooleanQuery interface.
 */
final class AnnexBooleanQuery extends AnnexQueryBase<BooleanQueryResult> implements BooleanQuery {

	protected AnnexBooleanQuery(final Query<BooleanQueryResult> theQuery) {
		super(theQuery);
	}

	@Override
	public boolean evaluate() throws QueryEvaluationException {
		try {
			// Any failure, whether from execute() or from reading the result, is rethrown as
			// QueryEvaluationException, the only checked exception evaluate() declares.
			return execute().next();
		}
		catch (Exception e) {
			throw new QueryEvaluationException(e);
		}
	}
}
