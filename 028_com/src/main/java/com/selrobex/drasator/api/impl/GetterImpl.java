package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.ReadQuery;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.sparql.SPARQL;

import java.util.stream.Stream;

/**
 * <p>
 * Class for retrieving useful information from a particular resource. This class is used to retrieve all the
 * information about a particular resource without having to resort to full-blown query.
 * <p>
 * Semantics: If subject, predicate, or object is not supplied (i.e. it is <code>null</code>), then
 * that parameter is wildcarded in the query.  This means a query which has a subject, but no predicate
 * or object will return all of the statements with the given subject.
 * </p>
 *
 */
public final class GetterImpl implements Getter {

	/**
	 * Named graph aware query to retrieve all of the statements in the local
	 * local repository
	 */
	private static final String QUERY_GRAPHS = String.format("construct { graph ?g { ?s ?p ?o }}\n" +
	                                                        "from named %s where {\n" +
	                                                        "graph ?g { ?s ?p ?o }}",
	                                                       	 SPARQL.toQueryString(Contexts.LOCAL));

	/**
	 * Connection we are working against
	 */
	protected Connection mConnection;

	/**
	 * Subject we are using in our constraint
	 */
	protected Resource mSubject;

	/**
	 * Predicate we are using in our constraint
	 */
	protected IRI mPredicate;

	/**
	 * Object we are using in our constraint
	 */
	protected Value mObject;

	/**
	 * Whether or not reasoning is enabled for this query
	 */
	protected boolean mReasoningEnabled;

	/**
	 * Context we are using in our constraint
	 */
	protected Resource mContext;

	/**
	 * Create a new GetterImpl wrapping the provided connection.
	 *
	 * @param theConn
	 * @throws DrasatorException
	 */
	public GetterImpl(final Connection theConn) throws DrasatorException {
		this.mConnection = theConn;

		// Reasoning is copied from the connection once, here; later changes to the connection's
		// reasoning setting do not reach this getter.
		this.mReasoningEnabled = mConnection.isReasoningEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Getter subject(final Resource theRes) {
		this.mSubject = theRes;

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Getter predicate(final IRI theURI) {
		this.mPredicate = theURI;

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Getter object(final Value theObj) {
		this.mObject = theObj;

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Getter context(final Resource theContext) {
		this.mContext = theContext;

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Stream<Statement> statements(final Resource theSubj, final IRI thePredicate, final Value theObj, final Resource theContext)
	    throws DrasatorException {

		this.mSubject = theSubj;
		this.mPredicate = thePredicate;
		this.mObject = theObj;
		this.mContext = theContext;

		return statements();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean ask() throws DrasatorException {
		assertOpen();

		// Only the first statement is needed. Closing the stream also closes the underlying query
		// result through its onClose hook.
		try (Stream<Statement> theIter = statements()) {
			return theIter.findFirst().isPresent();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean ask(final Statement theStatement) throws DrasatorException {
		// All four constraints are overwritten from the statement, including a null context, which
		// then acts as a wildcard. The values remain set after this call returns.
		return this.subject(theStatement.subject())
				.predicate(theStatement.predicate())
				.object(theStatement.object())
				.context(theStatement.context())
				.ask();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Stream<Statement> statements() throws DrasatorException {
		assertOpen();

		// For the all or local context, the named-graph query is used so each result keeps the
		// graph it came from. Subject, predicate and object are still bound through bindVariables.
		if (mContext != null && Contexts.isAllOrLocal(mContext)) {
			// if we're trying to retrieve all of the statements from
			// the local graph, then use the named graph aware query
			// so that we we can change the context to be the local graph
			// for any named graphs in the result
			final GraphQueryResult aResult = execute(bindVariables(mConnection.graph(QUERY_GRAPHS)));

			// Ensure that the QueryResult is closed when the Stream is closed
			return (Stream) aResult.stream().onClose(aResult::close);
		}

		final StringBuilder aQueryBuffer = new StringBuilder();

		aQueryBuffer.append("construct { ?s ?p ?o } where { ");

		boolean needsGraphClose = false;

		// A null or DEFAULT context adds no graph clause. Any other context wraps the pattern,
		// e.g. "where {  graph <g> {\n ?s ?p ?o  } }".
		if (mContext != null && !mContext.equals(Contexts.DEFAULT)) {
			needsGraphClose = true;

			aQueryBuffer.append(" graph ").append(SPARQL.toQueryString(mContext)).append(" {\n");
		}

		aQueryBuffer.append(" ?s ?p ?o ");

		// This closes the innermost open block: the graph block when one was opened, otherwise the
		// where block.
		aQueryBuffer.append(" } ");

		if (needsGraphClose) {
			aQueryBuffer.append("}");
		}

		final GraphQueryResult aResult = execute(bindVariables(mConnection.graph(aQueryBuffer.toString())));

		Stream<Statement> aStream = (Stream) aResult.stream().onClose(aResult::close);
		// Copied into a final local so the lambda keeps this call's context even if mContext is
		// changed later.
		final Resource aContext = mContext;
		// This also runs when no context was set, and then passes null as the context.
		if (!Contexts.DEFAULT.equals(aContext)) {
			// If we restricted on a resource other than the default graph, set the context on the output statements.
			aStream = aStream.map(theStmt -> Values.statement(theStmt.subject(), theStmt.predicate(), theStmt.object(), aContext));
		}

		return aStream;
	}

	/**
	 * Binds the variables in the given query with our values
	 *
	 * @param theQuery   the structure we use to bind the variables
	 * @return      the query which is pre-bound with our values
	 */
	private GraphQuery bindVariables(final GraphQuery theQuery) {

		// A null field leaves its variable unbound, so that position matches anything.
		if (mSubject != null) {
			theQuery.parameter("s", mSubject);
		}

		if (mPredicate != null) {
			theQuery.parameter("p", mPredicate);
		}

		if (mObject != null) {
			theQuery.parameter("o", mObject);
		}

		return theQuery;
	}

	private <T> T execute(ReadQuery<T> theQuery) throws DrasatorException {
		// The getter's own flag is applied to every query it runs, replacing the query's reasoning
		// setting.
		return theQuery.reasoning(mReasoningEnabled).execute();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Getter reasoning(final boolean theReasoningFlag) {
		this.mReasoningEnabled = theReasoningFlag;

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() throws DrasatorException {
		assertOpen();

		this.mSubject = null;
		this.mPredicate = null;
		this.mObject = null;
		this.mContext = null;
		// Reasoning is turned off here, not restored to the connection's setting captured in the
		// constructor.
		this.mReasoningEnabled = false;
	}

	protected void assertOpen() throws DrasatorException {
		if (!mConnection.isOpen()) {
			throw new IllegalStateException("Operation cannot be performed, connection is not open");
		}
	}
}
