/*
 * Builds and runs SPARQL queries against one connection. The constructors fold their defaults into
 * a single QueryEngine that every query from this factory shares. createQuery and the typed
 * methods classify the string with SPARQLUtil.getType and hand it to a private nested class, whose
 * execute and explain calls go to the matching engine method. Each query gets an ExecutionMonitor
 * built from the same cancellation-point supplier before it is returned. Engine
 * ExecutionExceptions are turned into QueryExecutionFailure in every nested class, so callers see
 * a single failure type.
 */
package com.selrobex.drasator.query;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.SPARQLUtil.QueryType;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.QueryEngine;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.eval.service.Services;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.InvalidQueryType;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.function.Supplier;

/**
 * Factory for creating and executing queries.
 */
public class DefaultQueryFactory implements QueryFactory {

	/**
	 * The query engine to use to execute the queries.
	 */
	private final QueryEngine mQueryEngine;

	/**
	 * Shared by all queries created here: createIndexQuery and update each pass it to
	 * ExecutionMonitor.cancellable, so whatever this supplier returns governs cancellation for
	 * every query from this factory.
	 */
	private final Supplier<CancellationPoint> mCancellationPointSupplier;

	/**
	 * Uses empty options and a null memory context; the null is passed unchanged to the
	 * QueryEngine constructor.
	 */
	public DefaultQueryFactory(ConnectableConnection theConn,
	                           Supplier<CancellationPoint> theCancellationPointSupplier) {
		this(theConn, Options.empty(), null, theCancellationPointSupplier);
	}

	public DefaultQueryFactory(ConnectableConnection theConn,
	                           MemoryContext theMemoryContext,
	                           Supplier<CancellationPoint> theCancellationPointSupplier) {
		this(theConn, Options.empty(), theMemoryContext, theCancellationPointSupplier);
	}

	/**
	 * Fills in no services, an allow-all graph filter and no graph mapping, so only options and
	 * memory context come from the caller.
	 */
	public DefaultQueryFactory(ConnectableConnection theConn,
	                           Options theOptions,
	                           MemoryContext theMemoryContext,
	                           Supplier<CancellationPoint> theCancellationPointSupplier) {
		this(theConn, Services.of(), GraphFilters.allowAll(), GraphMapper.none(),
		     theOptions, theMemoryContext, theCancellationPointSupplier);
	}

	/**
	 * Same defaults as the constructor above, but the services come from the caller and the
	 * options are empty.
	 */
	public DefaultQueryFactory(ConnectableConnection theConn,
	                           ServiceRegistry theServiceRegistry,
	                           MemoryContext theMemoryContext,
	                           Supplier<CancellationPoint> theCancellationPointSupplier) {
		this(theConn, theServiceRegistry, GraphFilters.allowAll(), GraphMapper.none(),
		     Options.empty(), theMemoryContext, theCancellationPointSupplier);
	}

	public DefaultQueryFactory(ConnectableConnection theConn,
	                           ServiceRegistry theServiceRegistry,
	                           Options theOptions,
	                           MemoryContext theMemoryContext,
	                           Supplier<CancellationPoint> theCancellationPointSupplier) {
		this(theConn, theServiceRegistry, GraphFilters.allowAll(), GraphMapper.none(),
		     theOptions, theMemoryContext, theCancellationPointSupplier);
	}

	/**
	 * Every other constructor ends here. The assert runs only when assertions are enabled;
	 * otherwise a null supplier is stored without a check.
	 */
	public DefaultQueryFactory(ConnectableConnection theConn,
	                           ServiceRegistry theServiceRegistry,
	                           GraphFilter theFilter,
	                           GraphMapper theGraphMapper,
	                           Options theOptions,
	                           MemoryContext theMemoryContext,
	                           Supplier<CancellationPoint> theCancellationPointSupplier) {
		assert theCancellationPointSupplier != null;
		mQueryEngine = new QueryEngine(theConn,
		                               theMemoryContext,
		                               theServiceRegistry,
		                               theFilter,
		                               theGraphMapper,
		                               theOptions);
		mCancellationPointSupplier = theCancellationPointSupplier;
	}

	/**
	 * Each call of the returned supplier registers a new cancellation point with theManager,
	 * labelled "Query execution" and tagged with theDbName. Nothing is registered until the
	 * supplier is actually called.
	 */
	public static Supplier<CancellationPoint> defaultCancellationSupplier(CancellationManager theManager, String theDbName) {
		return () -> theManager.registerCancellationPoint("Query execution", theDbName);
	}

	/**
	 * Routes by the detected type: the five read types go through createIndexQuery, UPDATE goes
	 * through update, and anything else raises IllegalArgumentException carrying the whole query
	 * text. The cast to Query<T> is unchecked, so a caller expecting a BooleanQueryResult from a
	 * SELECT string fails only later, with ClassCastException, where the result is used.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> Query<T> createQuery(String theQuery, String theBase) throws MalformedQuery {
		final QueryType aQueryType = SPARQLUtil.getType(theQuery);

		switch (aQueryType) {
			case SELECT:
			case PLAN:
			case ASK:
			case GRAPH:
			case PATH:
				return (Query<T>) createIndexQuery(theQuery, aQueryType, theBase);
			case UPDATE:
				return (Query<T>) update(theQuery, theBase);
			default:
				throw new IllegalArgumentException("Unknown query type: " + theQuery);
		}
	}

	/**
	 * Picks the nested class by type, then attaches a cancellable monitor, so no read query leaves
	 * here without a monitor. The default branch is not reached from the shown callers, which only
	 * pass the five listed types.
	 */
	private <T extends QueryResult> ReadQuery<T> createIndexQuery(String theQuery, QueryType theQueryType, String theBaseURI) throws MalformedQuery {

		final ReadQuery<?> aQuery;

		switch (theQueryType) {
			case SELECT:
				aQuery = new TupleQuery(mQueryEngine, theQuery, theBaseURI);
				break;
			case PLAN:
				aQuery = new SelectPlanQuery(mQueryEngine, theQuery, theBaseURI);
				break;
			case ASK:
				aQuery = new BooleanQuery(mQueryEngine, theQuery, theBaseURI);
				break;
			case GRAPH:
				aQuery = new GraphQuery(mQueryEngine, theQuery, theBaseURI);
				break;
			case PATH:
				aQuery = new PathQuery(mQueryEngine, theQuery, theBaseURI);
				break;
			default:
				throw new IllegalArgumentException("Unknown query type: " + theQuery);
		}

		// The switch builds a ReadQuery<?>. The result type T is fixed by the caller, and this
		// unchecked cast relies on T matching the class chosen above.
		@SuppressWarnings("unchecked")
		ReadQuery<T> query = ((ReadQuery<T>) aQuery);
		query.setMonitor(ExecutionMonitor.cancellable(mCancellationPointSupplier));

		return query;
	}

	/**
	 * The typed methods share one pattern. They detect the type, accept only the matching one, and
	 * otherwise throw InvalidQueryType naming the detected type. For example, a SELECT string
	 * passed to ask is refused rather than run as ASK. On a mismatch the type is detected a second
	 * time to build the message.
	 */
	@Override
	public ReadQuery<BooleanQueryResult> ask(String theQuery, String theBaseURI) throws MalformedQuery {
		if (QueryType.ASK == SPARQLUtil.getType(theQuery)) {
			return createIndexQuery(theQuery, QueryType.ASK, theBaseURI);
		}
		else {
			throw new InvalidQueryType(String.format("Invalid query type, ASK expected, %s provided", SPARQLUtil.getType(theQuery)));
		}

	}

	@Override
	public ReadQuery<SelectQueryResult> select(String theQuery, String theBaseURI) throws MalformedQuery {
		if (QueryType.SELECT == SPARQLUtil.getType(theQuery)) {
			return createIndexQuery(theQuery, QueryType.SELECT, theBaseURI);
		}
		else {
			throw new InvalidQueryType(String.format("Invalid query type, SELECT expected, %s provided", SPARQLUtil.getType(theQuery)));
		}
	}

	/**
	 * PLAN strings come back typed as SelectQueryResult, the same result type as select, but they
	 * execute through the engine's plan path.
	 */
	@Override
	public ReadQuery<SelectQueryResult> plan(String theQuery, String theBaseURI) throws MalformedQuery {
		if (QueryType.PLAN == SPARQLUtil.getType(theQuery)) {
			return createIndexQuery(theQuery, QueryType.PLAN, theBaseURI);
		}
		else {
			throw new InvalidQueryType(String.format("Invalid query type, PLAN expected, %s provided", SPARQLUtil.getType(theQuery)));
		}
	}

	@Override
	public ReadQuery<GraphQueryResult> graph(String theQuery, String theBaseURI) throws MalformedQuery {
		if (QueryType.GRAPH == SPARQLUtil.getType(theQuery)) {
			return createIndexQuery(theQuery, QueryType.GRAPH, theBaseURI);
		}
		else {
			throw new InvalidQueryType(String.format("Invalid query type, GRAPH expected, %s provided", SPARQLUtil.getType(theQuery)));
		}
	}

	@Override
	public ReadQuery<PathQueryResult> paths(String theQuery, String theBaseURI) throws MalformedQuery {
		if (QueryType.PATH == SPARQLUtil.getType(theQuery)) {
			return createIndexQuery(theQuery, QueryType.PATH, theBaseURI);
		}
		else {
			throw new InvalidQueryType(String.format("Invalid query type, PATH expected, %s provided", SPARQLUtil.getType(theQuery)));
		}
	}

	/**
	 * Unlike the read methods, this one does not check the string's type, so any string is wrapped
	 * as an update. A monitor is still attached the same way.
	 */
	@Override
	public UpdateQuery update(String theQuery, String theBaseURI) throws MalformedQuery {
		UpdateQuery query = new UpdateQueryImpl(mQueryEngine, theQuery, theBaseURI);
		query.setMonitor(ExecutionMonitor.cancellable(mCancellationPointSupplier));
		return query;
	}

	/**
	 * Only isAsk is turned on; the other flags stay false from AbstractExecutableReadQuery.
	 */
	private static final class BooleanQuery extends AbstractExecutableReadQuery<BooleanQueryResult> {

		private BooleanQuery(QueryEngine theQueryEngine, String theQueryStr, String theBaseURI) {
			super(theQueryEngine, theQueryStr, theBaseURI);
		}

		@Override
		public boolean isAsk() {
			return true;
		}

		/**
		 * The handler is passed to the engine along with the query, and any ExecutionException
		 * becomes a QueryExecutionFailure through forLoggedError. The other read classes repeat
		 * this shape.
		 */
		@Override
		public BooleanQueryResult execute(OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.executeAsk(this, handler);
			} catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}
	}

	private static final class TupleQuery extends AbstractExecutableReadQuery<SelectQueryResult> {

		private TupleQuery(QueryEngine theQueryEngine, String theQueryStr, String theBaseURI) {
			super(theQueryEngine, theQueryStr, theBaseURI);
		}

		@Override
		public boolean isSelect() {
			return true;
		}

		@Override
		public SelectQueryResult execute(OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.executeSelect(this, handler);
			} catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}
	}

	/**
	 * Reports isPlan as true and returns select-shaped results. Its explain behaves like the
	 * inherited one and asks the engine for this query's plan.
	 */
	private static final class SelectPlanQuery extends AbstractExecutableReadQuery<SelectQueryResult> {

		private SelectPlanQuery(QueryEngine theQueryEngine, String theQueryStr, String theBaseURI) {
			super(theQueryEngine, theQueryStr, theBaseURI);
		}

		@Override
		public boolean isPlan() {
			return true;
		}

		@Override
		public SelectQueryResult execute(OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.executePlan(this, handler);
			} catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		@Override
		public String explain(boolean theVerbose) throws QueryExecutionFailure {
			try {
				return mQueryEngine.explain(this, theVerbose);
			} catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}
	}

	private static final class PathQuery extends AbstractExecutableReadQuery<PathQueryResult> {

		private PathQuery(QueryEngine theQueryEngine, String theQueryStr, String theBaseURI) {
			super(theQueryEngine, theQueryStr, theBaseURI);
		}

		@Override
		public PathQueryResult execute(OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.executePath(this, handler);
			} catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		@Override
		public boolean isPath() {
			return true;
		}
	}

	private static final class GraphQuery extends AbstractExecutableReadQuery<GraphQueryResult> {

		private GraphQuery(QueryEngine theQueryEngine, String theQueryStr, String theBaseURI) {
			super(theQueryEngine, theQueryStr, theBaseURI);
		}

		@Override
		public boolean isGraph() {
			return true;
		}

		@Override
		public GraphQueryResult execute(OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.executeGraph(this, handler);
			} catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}
	}

	/**
	 * Common base for the five read classes. It holds the engine the factory shares and routes
	 * explain to it. It also defaults isSelect, isGraph, isAsk and isPath to false, so each
	 * subclass turns on only its own flag; isPlan is not defaulted here.
	 */
	private static abstract class AbstractExecutableReadQuery<T extends QueryResult> extends AbstractReadQuery<T> {
		final QueryEngine mQueryEngine;

		private AbstractExecutableReadQuery(QueryEngine theQueryEngine, String theQueryStr, String theBaseURI) {
			super(theQueryStr, theBaseURI);
			mQueryEngine = theQueryEngine;
		}

		@Override
		public String explain(boolean theVerbose) throws QueryExecutionFailure {
			try {
				return mQueryEngine.explain(this, theVerbose);
			} catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		@Override
		public boolean isSelect() {
			return false;
		}

		@Override
		public boolean isGraph() {
			return false;
		}

		@Override
		public boolean isAsk() {
			return false;
		}

		@Override
		public boolean isPath() {
			return false;
		}
	}

	/**
	 * Update counterpart of the read classes: it runs the update through the same shared engine
	 * and produces no result.
	 */
	private static class UpdateQueryImpl extends AbstractUpdateQuery implements UpdateQuery {
		final QueryEngine mQueryEngine;

		UpdateQueryImpl(QueryEngine theQueryEngine, String theQuery, String theBaseURI) {
			super(theQuery, theBaseURI);
			this.mQueryEngine = theQueryEngine;
		}

		@Override
		public String explain(boolean theVerbose) throws QueryExecutionFailure {
			try {
				return mQueryEngine.explain(this, theVerbose);
			} catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		/**
		 * The engine call receives no handler, so the handler is run here in finally and fires
		 * after both success and failure. If the handler throws, its exception replaces any
		 * failure from the update, as Java does for exceptions thrown in finally.
		 */
		@Override
		public Void execute(OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				mQueryEngine.executeUpdate(this);
				// Void has no instances, so null is the only value this can return.
				return null;
			} catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			} finally{
				handler.handle();
			}
		}
	}
}
