/*
 * Adapts a Sesame graph result to StatementIteration. hasNext, next and close pass straight
 * through to the wrapped result, and next can rewrite each statement into one fixed context. The
 * namespaces are copied into a new list on every call.
 */
package com.selrobex.common.rdf.query;

import java.util.Map;
import java.util.stream.Collectors;

import com.selrobex.common.rdf.StatementIteration;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.SimpleNamespace;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;

/**
 * The statements of a Sesame graph result as a {@link StatementIteration}, each moved into the given
 * context if there is one. Closing it closes the result.
 */
public final class GraphQueryResultIteration implements StatementIteration<QueryEvaluationException> {

	private final GraphQueryResult mResult;

	private final Resource mContext;

	public GraphQueryResultIteration(final GraphQueryResult theResult) {
		this(theResult, null);
	}

	public GraphQueryResultIteration(final GraphQueryResult theResult, final Resource theContext) {
		mResult = theResult;
		mContext = theContext;
	}

	@Override
	public Iterable<Namespace> namespaces() throws QueryEvaluationException {
		// Each prefix-to-IRI entry becomes a SimpleNamespace. The list shows the result's
		// namespaces as they stand at the time of the call.
		final Map<String, String> aNamespaces = mResult.getNamespaces();
		return aNamespaces.entrySet().stream()
		                                         .map(e -> (Namespace) new SimpleNamespace(e.getKey(), e.getValue()))
		                                         .collect(Collectors.toList());
	}

	@Override
	public Statement next() throws QueryEvaluationException {
		final Statement aStmt = mResult.next();
		// With no context the statement is returned as the result gave it. Otherwise a new
		// statement keeps the subject, predicate and object and replaces whatever graph it had
		// with the fixed context.
		return mContext == null
		       ? aStmt
		       : SimpleValueFactory.getInstance().createStatement(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), mContext);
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
