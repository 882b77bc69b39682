/*
 * Adapts the wrapped Query to the openrdf TupleQuery interface. The handler form runs execute,
 * passes each binding set to the handler between the start and end calls, and closes the result.
 * The no-argument form collects into a builder.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import com.selrobex.drasator.query.Query;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandler;
import org.openrdf.query.impl.TupleQueryResultBuilder;

/**
 * Wraps a drasator query for a tuple query
 *
 */
final class AnnexTupleQuery extends AnnexQueryBase<TupleQueryResult> implements TupleQuery {
	
	protected AnnexTupleQuery(Query<TupleQueryResult> theQuery) {
		super(theQuery);	
	}

	@Override
	public TupleQueryResult evaluate() throws QueryEvaluationException  {
		TupleQueryResultBuilder aBuilder = new TupleQueryResultBuilder();
		evaluate(aBuilder);
		return aBuilder.getQueryResult();
	}

	@Override
	public void evaluate(TupleQueryResultHandler theHandler) throws QueryEvaluationException  {
		TupleQueryResult aResult = null;
		try {
			aResult = execute();
			theHandler.startQueryResult(aResult.getBindingNames());
			while(aResult.hasNext()) {
				theHandler.handleSolution(aResult.next());
			}		
			theHandler.endQueryResult();
		}
		catch (Exception e) {
			throw new QueryEvaluationException(e);
		}
		finally {
			// If execute throws, aResult stays null and there is nothing to close.
			if (aResult != null) {
				aResult.close();
			}
		}
	}
}
