/*
 * Runs a Drasator read query as a Sesame tuple query. The no-argument evaluate fills a
 * TupleQueryResultBuilder through the handler form, which passes every solution from
 * executeSelect, in order, between the start and end callbacks.
 */
package com.selrobex.drasator.sesame;

import com.selrobex.drasator.api.ReadQuery;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandler;
import org.openrdf.query.impl.TupleQueryResultBuilder;

/**
 * <p>A Sesame TupleQuery using a Drasator Connection.</p>
 */
final class DrasatorTupleQuery extends AbstractReadQuery implements TupleQuery {

	DrasatorTupleQuery(DrasatorRepositoryConnection theConn, ReadQuery theQuery) {
		super(theConn, theQuery);
	}

	@Override
	public TupleQueryResult evaluate() throws QueryEvaluationException {
		TupleQueryResultBuilder aBuilder = new TupleQueryResultBuilder();
		evaluate(aBuilder);
		return aBuilder.getQueryResult();
	}

	@Override
	public void evaluate(TupleQueryResultHandler theHandler) throws QueryEvaluationException {

		// Declared outside the try so the finally block can close a result that was opened even if
		// the handler throws partway; when executeSelect itself fails it stays null and nothing is
		// closed.
		TupleQueryResult aResult = null;
		try {
			aResult = executeSelect();

			theHandler.startQueryResult(aResult.getBindingNames());

			while (aResult.hasNext()) {
				theHandler.handleSolution(aResult.next());
			}

			theHandler.endQueryResult();
		}
		catch (Exception e) {
			// Every failure, handler errors included, surfaces as QueryEvaluationException.
			throw new QueryEvaluationException(e);
		}
		finally {
			if (aResult != null) {
				aResult.close();
			}
		}
	}
}
