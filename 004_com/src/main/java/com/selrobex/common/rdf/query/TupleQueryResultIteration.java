/*
 * Adapts a Sesame TupleQueryResult to the BindingSetIteration interface by forwarding each call
 * unchanged to the wrapped result.
 */
package com.selrobex.common.rdf.query;

import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * The rows of a Sesame tuple result as a {@link BindingSetIteration}; closing it closes the result.
 */
public final class TupleQueryResultIteration implements BindingSetIteration<QueryEvaluationException> {

	/**
	 * Holds no state besides this result, so reading rows here advances the result itself, and
	 * anyone else holding it shares the same cursor.
	 */
	private final TupleQueryResult mResult;

	public TupleQueryResultIteration(final TupleQueryResult theResult) {
		mResult = theResult;
	}

	@Override
	public List<String> getBindingNames() throws QueryEvaluationException {
		return mResult.getBindingNames();
	}

	@Override
	public BindingSet next() throws QueryEvaluationException {
		return mResult.next();
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		return mResult.hasNext();
	}

	@Override
	public void close() throws QueryEvaluationException {
		mResult.close();
	}
}
