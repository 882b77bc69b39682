/*
 * Presents a BindingSetIteration as a Sesame TupleQueryResult. Each method delegates to the
 * iteration and converts failures through IterationAsGraphQueryResult.toQueryException:
 * QueryEvaluationException passes through, unchecked exceptions and errors are rethrown, and other
 * checked failures are wrapped.
 */
package com.selrobex.common.rdf.query;

import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * A {@link BindingSetIteration} as a Sesame tuple result; a failure of the iteration is a
 * {@link QueryEvaluationException}.
 */
public class IterationAsTupleQueryResult implements TupleQueryResult {

	private final BindingSetIteration<?> mIteration;

	public IterationAsTupleQueryResult(final BindingSetIteration<?> theIteration) {
		mIteration = theIteration;
	}

	@Override
	public List<String> getBindingNames() throws QueryEvaluationException {
		try {
			return mIteration.getBindingNames();
		}
		catch (Throwable e) {
			// The binding names can fail too, as in IOBindingSetIteration, which parses its stream
			// on first use, so this call is guarded like the row calls.
			throw IterationAsGraphQueryResult.toQueryException(e);
		}
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		try {
			return mIteration.hasNext();
		}
		catch (Throwable e) {
			throw IterationAsGraphQueryResult.toQueryException(e);
		}
	}

	@Override
	public BindingSet next() throws QueryEvaluationException {
		try {
			return mIteration.next();
		}
		catch (Throwable e) {
			throw IterationAsGraphQueryResult.toQueryException(e);
		}
	}

	@Override
	public void remove() throws QueryEvaluationException {
		throw new UnsupportedOperationException("Query results can't be changed");
	}

	@Override
	public void close() throws QueryEvaluationException {
		try {
			mIteration.close();
		}
		catch (Throwable e) {
			throw IterationAsGraphQueryResult.toQueryException(e);
		}
	}
}
