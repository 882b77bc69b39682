/*
 * Wraps a generic Statement iteration as a Sesame GraphQueryResult. The namespaces are copied
 * once, at construction, into a prefix map. Every iteration call is caught and routed through
 * toQueryException, which IterationAsTupleQueryResult also uses, so callers see only
 * QueryEvaluationException, unchecked exceptions or errors.
 */
package com.selrobex.common.rdf.query;

import java.util.LinkedHashMap;
import java.util.Map;

import com.selrobex.common.iterations.Iteration;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;

/**
 * An iteration of statements as a Sesame graph result with the given namespaces; a failure of the
 * iteration is a {@link QueryEvaluationException}.
 */
public class IterationAsGraphQueryResult implements GraphQueryResult {

	private final Iteration<Statement, ?> mIteration;

	private final Map<String, String> mNamespaces = new LinkedHashMap<>();

	public IterationAsGraphQueryResult(final Iteration<Statement, ?> theIteration, final Iterable<? extends Namespace> theNamespaces) {
		mIteration = theIteration;
		for (Namespace aNamespace : theNamespaces) {
			// If a prefix is given twice, the later IRI wins, and the LinkedHashMap keeps the
			// position where the prefix first appeared.
			mNamespaces.put(aNamespace.getPrefix(), aNamespace.getName());
		}
	}

	/**
	 * Returns rather than throws the query exception so callers can write throw
	 * toQueryException(e). Unchecked exceptions and errors are rethrown here unchanged, and other
	 * checked ones are wrapped.
	 */
	static QueryEvaluationException toQueryException(final Throwable theError) {
		if (theError instanceof QueryEvaluationException) {
			return (QueryEvaluationException) theError;
		}
		if (theError instanceof RuntimeException) {
			throw (RuntimeException) theError;
		}
		if (theError instanceof Error) {
			throw (Error) theError;
		}
		return new QueryEvaluationException(theError);
	}

	@Override
	public Map<String, String> getNamespaces() throws QueryEvaluationException {
		// The internal map itself is returned, not a copy.
		return mNamespaces;
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		try {
			return mIteration.hasNext();
		}
		catch (Throwable e) {
			throw toQueryException(e);
		}
	}

	@Override
	public Statement next() throws QueryEvaluationException {
		try {
			return mIteration.next();
		}
		catch (Throwable e) {
			throw toQueryException(e);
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
			throw toQueryException(e);
		}
	}
}
