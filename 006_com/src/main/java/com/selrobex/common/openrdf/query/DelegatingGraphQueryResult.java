package com.selrobex.common.openrdf.query;

import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;

/**
 * A graph query result handing every call on to another; subclasses override what they change
 * (e.g. {@link #close()} to release a connection too).
 */
public class DelegatingGraphQueryResult implements GraphQueryResult {

	private final GraphQueryResult mResult;

	public DelegatingGraphQueryResult(final GraphQueryResult theResult) {
		mResult = theResult;
	}

	protected GraphQueryResult getDelegate() {
		return mResult;
	}

	@Override
	public Map<String, String> getNamespaces() throws QueryEvaluationException {
		return mResult.getNamespaces();
	}

	@Override
	public void close() throws QueryEvaluationException {
		mResult.close();
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		return mResult.hasNext();
	}

	@Override
	public Statement next() throws QueryEvaluationException {
		return mResult.next();
	}

	@Override
	public void remove() throws QueryEvaluationException {
		mResult.remove();
	}
}
