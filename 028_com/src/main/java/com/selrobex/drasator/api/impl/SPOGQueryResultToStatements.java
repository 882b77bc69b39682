/*
 * Adapts a tuple query result into a lazy stream of statements, reading each row's s, p, o and g
 * bindings as subject, predicate, object and context. computeNext pulls one row per call and
 * signals the end once the result is exhausted. close releases the underlying result and then the
 * iteration, and query evaluation failures surface as DrasatorException.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.openrdf.model.ContextAwareStatement;
import com.selrobex.drasator.DrasatorException;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>A converter to provide as much of a Statement as can be retrieved from the query result.</p>
 *
 */
public class SPOGQueryResultToStatements extends AbstractIteration<Statement, DrasatorException> {

	private final TupleQueryResult mResult;

	public SPOGQueryResultToStatements(TupleQueryResult theTupleQueryResult) {
		mResult = theTupleQueryResult;
	}

	@Override
	public void close() throws DrasatorException {
		try {
			mResult.close();
		}
		catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
		finally {
			// Runs even when closing the result fails, so the iteration is still closed.
			super.close();
		}
	}

	@Override
	protected Statement computeNext() throws DrasatorException {
		try {
			if (!mResult.hasNext()) {
				return endOfData();
			}
			
			BindingSet aBinding = mResult.next();
			// The bindings are cast without checks, so a non-resource s or g, or a non-URI p,
			// throws ClassCastException.
			return new ContextAwareStatement((Resource)aBinding.getValue("s"), (URI)aBinding.getValue("p"), aBinding.getValue("o"), (Resource)aBinding.getValue("g"));
		}
		catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
	}
}
