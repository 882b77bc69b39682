/*
 * Turns SPARQL text, or an already-parsed operation, into executable query objects that all run on
 * one QueryEngine built over the given connection. Text passed to createQuery(String, String) is
 * classified by SPARQLUtil.getType and sent to select, ask, graph or update; these parse it with a
 * SPARQLParser seeded with the connection's namespaces and wrap the result in a nested query
 * class. Each nested query hands itself to the shared engine for execute and explain, and rethrows
 * the engine's ExecutionException as QueryEvaluationException.
 */
package com.selrobex.drasator.query;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.parser.sparql.SPARQLParser;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.QueryEngine;

import org.openrdf.model.Namespace;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedOperation;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.query.parser.ParsedUpdate;

/**
* <p>An implementation of {@link QueryFactory}</p>
*
*/
public final class DefaultQueryFactory implements QueryFactory {

	/**
	 * The query engine which will actually execute the queries.
	 */
	private final QueryEngine mQueryEngine;
	/**
	 * Kept so that every parse can look up the connection's namespaces; the engine is built from
	 * this same connection.
	 */
	private final ConnectableConnection mConn;

	/**
	 * Create a new {@link QueryFactory} for the {@link ConnectableConnection}.
	 * 
	 * @param theConn the connection for which the query will be evaluated
	 */
	public DefaultQueryFactory(final ConnectableConnection theConn){
		// Built once per factory, so every query this factory creates shares one engine.
		mQueryEngine = new QueryEngine(theConn);
		mConn = theConn;
	}

	/**
	 * The type is computed here and again inside select, ask and graph; the casts to Query<T> are
	 * unchecked, so a caller expecting the wrong T fails only when it uses the result.
	 */
	@Override
	public <T> Query<T> createQuery(final String theQuery, final String theBase) throws MalformedQueryException {

		switch (SPARQLUtil.getType(theQuery)) {
			case SELECT:
				return (Query<T>) select(theQuery, theBase);
			case ASK:
				return (Query<T>) ask(theQuery, theBase);
			case GRAPH:
				return (Query<T>) graph(theQuery, theBase);
			case UPDATE:
				return (Query<T>) update(theQuery, theBase);
			// Text whose type is not one of the four cases fails here with
			// IllegalArgumentException, not MalformedQueryException.
			default:
				throw new IllegalArgumentException("Unknown query type: " + theQuery);
		}
	}
	
    /**
     * No parsing is done on this path: the subtype of the parsed operation picks the wrapper, and
     * theQueryStr is only stored alongside it.
     */
    @Override
	@SuppressWarnings("unchecked")
	public <T> Query<T> createQuery(final ParsedOperation theQuery, final String theQueryStr, final String theBaseURI) {
		if (theQuery instanceof ParsedTupleQuery) {
			return (Query<T>) new TupleQuery(mQueryEngine, theQueryStr, theBaseURI, (ParsedQuery) theQuery);
		}
		else if (theQuery instanceof ParsedBooleanQuery) {
			return (Query<T>) new BooleanQuery(mQueryEngine, theQueryStr, theBaseURI, (ParsedQuery) theQuery);
		}
		else if (theQuery instanceof ParsedGraphQuery) {
			return (Query<T>) new GraphQuery(mQueryEngine, theQueryStr, theBaseURI, (ParsedQuery) theQuery);
		}
		else if (theQuery instanceof ParsedUpdate) {
			return (Query<T>) new UpdateQueryImpl(mQueryEngine, theQueryStr, theBaseURI, (ParsedUpdate) theQuery);
		}

		// A null operation fails every instanceof test and then throws NullPointerException from
		// getClass().
		throw new IllegalArgumentException("Unknown query type: " + theQuery.getClass());
	}

	/**
	 * When the connection has no ConnectableIndexConnection view, prefixes resolve against
	 * Namespaces.DEFAULT instead of the connection's own namespaces; a new parser is built on
	 * every call.
	 */
	private ParsedQuery parseQuery(final String theQuery, final String theBase) throws MalformedQueryException {
		ConnectableIndexConnection aIndexConn = ConnectableIndexConnection.class.cast(mConn.as(ConnectableIndexConnection.class).orNull());
		Iterable<Namespace> aNamespaces = (aIndexConn != null ? aIndexConn.getNamespaces(): Namespaces.DEFAULT);
		SPARQLParser aParser = new SPARQLParser(aNamespaces);
		return aParser.parseQuery(theQuery, theBase);
	}

	/**
	 * Same namespace lookup as parseQuery, but parses update operations.
	 */
	private ParsedUpdate parseUpdate(final String theQuery, final String theBase) throws MalformedQueryException {
		ConnectableIndexConnection aIndexConn = ConnectableIndexConnection.class.cast(mConn.as(ConnectableIndexConnection.class).orNull());
		Iterable<Namespace> aNamespaces = (aIndexConn != null ? aIndexConn.getNamespaces(): Namespaces.DEFAULT);
		SPARQLParser aParser = new SPARQLParser(aNamespaces);
		return aParser.parseUpdate(theQuery, theBase);
	}

	/**
	 * The type is checked before parsing, so a non-ASK query fails without being parsed; the error
	 * message reports the type that was found.
	 */
	@Override
	public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		if (SPARQLUtil.QueryType.ASK == SPARQLUtil.getType(theQuery)) {
			return new BooleanQuery(mQueryEngine, theQuery, theBaseURI, parseQuery(theQuery, theBaseURI));
		}

		throw new MalformedQueryException(String.format("Invalid query type, ASK expected, %s provided", SPARQLUtil.getType(theQuery)));
	}
	
	@Override
	public IndexQuery<TupleQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		if (SPARQLUtil.QueryType.SELECT == SPARQLUtil.getType(theQuery)) {
			return new TupleQuery(mQueryEngine, theQuery, theBaseURI, parseQuery(theQuery, theBaseURI));
		}

		throw new MalformedQueryException(String.format("Invalid query type, SELECT expected, %s provided", SPARQLUtil.getType(theQuery)));
	}
	
	@Override
	public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		if (SPARQLUtil.QueryType.GRAPH == SPARQLUtil.getType(theQuery)) {
			return new GraphQuery(mQueryEngine, theQuery, theBaseURI, parseQuery(theQuery, theBaseURI));
		}

		throw new MalformedQueryException(String.format("Invalid query type, GRAPH expected, %s provided", SPARQLUtil.getType(theQuery)));
	}
	
	/**
	 * Unlike the three read methods, no type check is made here; parseUpdate alone decides whether
	 * the text is acceptable.
	 */
	@Override
	public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		return new UpdateQueryImpl(mQueryEngine, theQuery, theBaseURI, parseUpdate(theQuery, theBaseURI));
	}

	/**
	 * The only subclass whose isAsk returns true; execute delegates to the engine's ASK path.
	 */
	private static final class BooleanQuery extends AbstractExecutableIndexQuery<BooleanQueryResult> {

		private BooleanQuery(final QueryEngine theQueryEngine, final String theQueryStr, final String theBaseURI, final ParsedQuery theQuery) {
			super(theQueryEngine, theQueryStr, theBaseURI, theQuery);
		}

		public boolean isAsk() {
			return true;
		}

		@Override
		public BooleanQueryResult execute() throws QueryEvaluationException {
			try {
				// The engine receives this object, which carries the query string, base URI and
				// parsed query.
				return mQueryEngine.executeAsk(this);
			}
			catch (ExecutionException e) {
				throw new QueryEvaluationException(e);
			}
		}
	}
	
	/**
	 * The only subclass whose isSelect returns true; results come from the engine's SELECT path.
	 */
	private static final class TupleQuery extends AbstractExecutableIndexQuery<TupleQueryResult> {

		private TupleQuery(final QueryEngine theQueryEngine, final String theQueryStr, final String theBaseURI, final ParsedQuery theQuery) {
			super(theQueryEngine, theQueryStr, theBaseURI, theQuery);
		}

		public boolean isSelect() {
			return true;
		}

		@Override
		public TupleQueryResult execute() throws QueryEvaluationException {
			try {
				return mQueryEngine.executeSelect(this);
			}
			catch (ExecutionException e) {
				throw new QueryEvaluationException(e);
			}
		}
	}
	
	/**
	 * The only subclass whose isGraph returns true; results come from the engine's graph path.
	 */
	private static final class GraphQuery extends AbstractExecutableIndexQuery<GraphQueryResult> {

		private GraphQuery(final QueryEngine theQueryEngine, final String theQueryStr, final String theBaseURI, final ParsedQuery theQuery) {
			super(theQueryEngine, theQueryStr, theBaseURI, theQuery);
		}

		public boolean isGraph() {
			return true;
		}

		@Override
		public GraphQueryResult execute() throws QueryEvaluationException {
			try {
				return mQueryEngine.executeGraph(this);
			}
			catch (ExecutionException e) {
				throw new QueryEvaluationException(e);
			}
		}
	}

	/**
	 * Holds the engine for the three read-query kinds; every type flag defaults to false so that
	 * each subclass turns on exactly one.
	 */
	private static abstract class AbstractExecutableIndexQuery<T extends QueryResult> extends AbstractIndexQuery<T> {

		protected final QueryEngine mQueryEngine;

		private AbstractExecutableIndexQuery(final QueryEngine theQueryEngine, final String theQueryStr, final String theBaseURI, final ParsedQuery theQuery) {
			super(theQueryStr, theBaseURI, theQuery);
			mQueryEngine = theQueryEngine;
		}

		@Override
		public String explain() throws QueryEvaluationException {
			try {
				// Explaining a read query uses the same engine that runs it, and engine failures
				// surface as QueryEvaluationException.
				return mQueryEngine.explain(this);
			}
			catch (ExecutionException e) {
				throw new QueryEvaluationException(e);			
			}
		}

		public boolean isSelect() {
			return false;
		}

		public boolean isGraph() {
			return false;
		}

		public boolean isAsk() {
			return false;
		}
	}

	/**
	 * An inner, non-static class, unlike the read queries, yet it uses the engine passed to its
	 * constructor rather than the factory's field.
	 */
	private class UpdateQueryImpl extends AbstractUpdateQuery implements UpdateQuery {
		/**
		 * The query engine which will actually execute the queries.
		 */
		protected final QueryEngine mQueryEngine;

		public UpdateQueryImpl(final QueryEngine theQueryEngine, final String theQuery, final String theBaseURI, final ParsedUpdate theParsedQuery) {
			super(theQuery, theBaseURI, theParsedQuery);
			mQueryEngine = theQueryEngine;
		}

		@Override
		public String explain() throws QueryEvaluationException {
			try{
				return mQueryEngine.explain(this);
			}
			catch (ExecutionException e){
				throw new QueryEvaluationException(e);
			}
		}	
		
		@Override
		public Boolean execute() throws QueryEvaluationException {
			try{
				// The Boolean result comes straight from the engine's update execution;
				// ExecutionException is wrapped like in the read queries.
				return mQueryEngine.executeUpdate(this);
			}
			catch (ExecutionException e){
				throw new QueryEvaluationException(e);
			}
		}
	}
}
