/*
 * Builds a SPARQL read query from an optional subject, predicate, object and context pattern, runs
 * it on the connection, and returns the matching statements as a stream. The fluent setters only
 * store the pattern in fields, and statements() reads those fields when it builds the query. When
 * the context is Contexts.ALL it runs a select over all named graphs; otherwise it runs a
 * construct query, wrapped in a graph block for a specific context. The pattern stays set across
 * calls until it is overwritten or reset() clears it. Each returned stream closes its query result
 * when the stream is closed.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.ReadQuery;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.sparql.SPARQL;

import java.util.function.Function;
import java.util.stream.Stream;

public final class GetterImpl implements Getter {

	/**
	 * Used for the open check and for running every query; the constructor also reads the starting
	 * reasoning flag from it.
	 */
	protected Connection mConnection;

	/**
	 * A null subject, predicate or object adds no filter in appendSPO, so that position matches
	 * anything.
	 */
	protected Resource mSubject;

	protected IRI mPredicate;

	protected Value mObject;

	/**
	 * Null or Contexts.DEFAULT queries the default graph, Contexts.ALL queries every named graph,
	 * and any other resource wraps the pattern in a graph block.
	 */
	protected Resource mContext;

	/**
	 * Applied to each query in execute; reasoning(boolean) and reset() both overwrite it.
	 */
	protected boolean mReasoningEnabled;

	public GetterImpl(final Connection theConn) throws DrasatorException {
		mConnection = theConn;
		mReasoningEnabled = mConnection.isReasoningEnabled();
	}

	public Getter subject(final Resource theRes) {
		mSubject = theRes;
		return this;
	}

	public Getter predicate(final IRI theURI) {
		mPredicate = theURI;
		return this;
	}

	public Getter object(final Value theObj) {
		mObject = theObj;
		return this;
	}

	public Getter context(final Resource theContext) {
		mContext = theContext;
		return this;
	}

	/**
	 * Stores all four arguments, nulls included, so they remain the pattern for later calls such
	 * as ask().
	 */
	public Stream<Statement> statements(Resource theSubj, IRI thePredicate, Value theObj, Resource theContext) throws DrasatorException {
		mSubject = theSubj;
		mPredicate = thePredicate;
		mObject = theObj;
		mContext = theContext;

		return statements();
	}

	public boolean ask() throws DrasatorException {
		assertOpen();

		// findFirst stops after one match, and try-with-resources closes the stream, which closes
		// the result through onClose.
		try (Stream<Statement> aIter = statements()) {
			return aIter.findFirst().isPresent();
		}
	}

	/**
	 * Every component of the statement replaces the stored pattern, so a null component becomes a
	 * wildcard.
	 */
	public boolean ask(final Statement theStatement) throws DrasatorException {
		return subject(theStatement.subject())
			.predicate(theStatement.predicate())
			.object(theStatement.object())
			.context(theStatement.context())
			.ask();
	}

	public Stream<Statement> statements() throws DrasatorException {
		assertOpen();

		if (mContext != null && mContext.equals(Contexts.ALL)) {
			// select over all named graphs so the graph of each match can be bound to ?g
			StringBuffer aQueryBuffer = new StringBuffer("select ?s ?p ?o ?g\n");

			aQueryBuffer.append("from named ").append(SPARQL.toQueryString(Contexts.ALL)).append("\n");
			aQueryBuffer.append("where {\n");
			aQueryBuffer.append(" graph ?g {\n");

			appendSPO(aQueryBuffer);

			aQueryBuffer.append("}\n");

			aQueryBuffer.append("}\n");

			SelectQueryResult aResult = execute(mConnection.select(aQueryBuffer.toString()));

			// A row with s=a, p=b, o=c, g=G becomes statement (a, b, c, G); if ?g is unbound, the
			// default graph is used instead.
			return aResult.stream()
							.onClose(aResult::close)
							.map((Function<BindingSet, Statement>) theBinding ->
								Values.statement(theBinding.resource("s").get(),
										theBinding.iri("p").get(),
										theBinding.value("o").get(),
										theBinding.resource("g").orElse(Values.DEFAULT_GRAPH)));
		}
		else {
			// For subject S and context C this builds "construct { ?s ?p ?o } where {  graph C
			// {\nfilter(?s = S).  ?s ?p ?o. } }".
			StringBuffer aQueryBuffer = new StringBuffer("construct { ?s ?p ?o } where { ");

			boolean needsGraphClose = false;
			if (mContext != null && !mContext.equals(Contexts.DEFAULT)) {
				needsGraphClose = true;
				aQueryBuffer.append(" graph ").append(SPARQL.toQueryString(mContext)).append(" {\n");
			}

			appendSPO(aQueryBuffer);

			aQueryBuffer.append(" } ");
			if (needsGraphClose) {
				aQueryBuffer.append("}");
			}

			GraphQueryResult aResult = execute(mConnection.graph(aQueryBuffer.toString()));

			Stream<Statement> aStream = aResult.stream().onClose(aResult::close);

			// Construct results do not carry a graph, so the stored context is attached again
			// here. It is copied to a local because the map runs lazily and mContext could change
			// before the stream is read.
			final Resource aContext = mContext;
			if (aContext != null && !Contexts.DEFAULT.equals(aContext)) {
				aStream = aStream.map(theStmt -> Values.statement(theStmt.subject(), theStmt.predicate(), theStmt.object(), aContext));
			}

			return aStream;
		}
	}

	/**
	 * Each filter compares one variable with the stored value and comes before the triple pattern;
	 * SPARQL applies the filters to the whole group.
	 */
	private void appendSPO(StringBuffer theQueryBuffer) {
		if (mSubject != null) {
			theQueryBuffer.append("filter(?s = ").append(SPARQL.toQueryString(mSubject)).append("). ");
		}

		if (mPredicate != null) {
			theQueryBuffer.append("filter(?p = ").append(SPARQL.toQueryString(mPredicate)).append("). ");
		}

		if (mObject != null) {
			theQueryBuffer.append("filter(?o = ").append(SPARQL.toQueryString(mObject)).append("). ");
		}

		theQueryBuffer.append(" ?s ?p ?o.");
	}

    private <T> T execute(final ReadQuery<T> theQuery) throws DrasatorException {
		// Sets the current reasoning flag on the query before it runs.
		final Query<T> aQuery = theQuery.reasoning(mReasoningEnabled);

		return aQuery.execute();
    }

	public Getter reasoning(final boolean theReasoningFlag) {
		mReasoningEnabled = theReasoningFlag;

		return this;
	}

	/**
	 * Reasoning becomes false here, not the connection's setting that the constructor read.
	 */
	public void reset() throws DrasatorException {
		assertOpen();

		mSubject = null;
		mPredicate = null;
		mObject = null;
		mContext = null;
		mReasoningEnabled = false;
	}

	/**
	 * Called first by ask(), statements() and reset().
	 */
	protected void assertOpen() throws DrasatorException {
		if (!mConnection.isOpen()) {
			// This is unchecked, even though callers declare DrasatorException.
			throw new IllegalStateException("Operation cannot be performed, connection is not open");
		}

	}
}
