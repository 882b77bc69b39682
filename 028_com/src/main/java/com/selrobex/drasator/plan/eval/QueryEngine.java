/*
 * Turns queries, or suppliers of plans, into executable plans over a transactional connection and
 * wraps their output as ask, graph, path, select or update results. Each public entry point checks
 * that the connection is open, begins a transaction when none is active, builds an ExecutablePlan
 * through getExecutablePlan, and adapts its solution iterator into a result type. When the engine
 * began the transaction, read entry points fold the commit into the result's end handler, while
 * update and explain commit inline. On failure, handleError notifies the monitor, rolls back a
 * transaction the engine began and closes the execution context. getExecutablePlan can swap in a
 * query mapping dictionary by wrapping the index connection, reader and writer with the private
 * override classes at the end, and gives the ExecutionContext a connection wrapper that exposes
 * that index connection.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.IteratorAsBooleanQueryResult;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsPathQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DelegatingTransactionalConnectableConnection;
import com.selrobex.drasator.db.DelegatingTransactionalConnectableRWConnection;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.dictionary.MMQueryMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.dictionary.SimpleQueryMappingDictionary;
import com.selrobex.drasator.index.dictionary.SizeThresholdFallbackDictionary;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.impl.DelegatingIndexReader;
import com.selrobex.drasator.index.impl.DelegatingIndexWriter;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedBindingSetIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedPathIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIterator;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.query.OnQueryEnd;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.drasator.stark.Namespace;
import com.drasator.stark.io.LanguageHandler;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The query evaluation engine
 * 
 */
public final class QueryEngine {

	/**
	 * Constant to activate the use of a {@link com.selrobex.drasator.index.dictionary.QueryMappingDictionary}.
	 */
	private static final boolean USE_QUERY_DICTIONARY = true;
	/**
	 * Constant to deactivate the use of a {@link com.selrobex.drasator.index.dictionary.QueryMappingDictionary}.
	 */
	private static final boolean NO_QUERY_DICTIONARY = false;
	/**
	 * Constant to activate optimization of the plan.
	 */
	private static final boolean DO_OPTIMIZE = true;
	/**
	 * Constant to deactivate optimizations applied to the plan.
	 */
	private static final boolean DO_NOT_OPTIMIZE = false;

	/**
	 * Kept as the transactional type so that begin, commit, rollback and isTransactionActive can
	 * be called without casting; the constructor rejects any other connection.
	 */
	private final TransactionalConnectableConnection mConnection;

	private final ServiceRegistry mServiceRegistry;

	/**
	 * Passed unchanged to both the planner and the execution context; the constructor documents
	 * null as meaning no filter.
	 */
	private final GraphFilter mFilter;

	/**
	 * Used twice: combined with the connection properties when planning, and copied into every
	 * execution context; it also configures the size threshold dictionary.
	 */
	private final Options mOptions;

	/**
	 * When null, getExecutablePlan skips the dictionary factory and keeps the simple query
	 * dictionary, so no memory-backed dictionary is ever built.
	 */
	private final MemoryContext mMemoryContext;
	private final GraphMapper mGraphMapper;

	/**
	 * Create a new query engine over the provided transactional connection.
	 * @param theConn the connection to query; must be transactional
	 * @param theMemoryContext the memory manager
	 * @param theServiceRegistry the service registry
	 * @param theFilter the graph filter; or null if no filter
	 * @param theGraphMapper the graph mapper
	 * @param theOptions the engine options
	 */
	public QueryEngine(final ConnectableConnection theConn, MemoryContext theMemoryContext, ServiceRegistry theServiceRegistry, GraphFilter theFilter, GraphMapper theGraphMapper, Options theOptions) {
		// Preconditions.checkArgument throws IllegalArgumentException here, so an engine never
		// exists over a non-transactional connection.
		Preconditions.checkArgument(theConn instanceof TransactionalConnectableConnection, "Query engine must operate on transactional connections");
		mConnection = (TransactionalConnectableConnection) theConn;
		mServiceRegistry = theServiceRegistry;
		mOptions = theOptions;
		mFilter = theFilter;
		mMemoryContext = theMemoryContext;
		mGraphMapper = theGraphMapper;
	}

	public MemoryContext getMemoryContext() {
		return mMemoryContext;
	}

	/**
	 * Returns a string representation of the query plan for the provided {@code theQuery}.
	 *
	 * @param theQuery  the query to be planned
	 * @return          the query plan as a string
	 */
	public String explain(final Query<?> theQuery) throws ExecutionException {
		return explain(theQuery, false); // default is non-verbose output
	}

	/**
	 * Returns a string representation of the query plan for the provided {@code theQuery}.
	 *
	 * @param theQuery the query to be planned
	 * @param verbose whether the plan should be printed in detail
	 * @return the query plan as a string
	 */
	public String explain(final Query<?> theQuery, final boolean verbose) throws ExecutionException {
		// Each entry point checks this first, so a closed connection fails with
		// IllegalStateException before any transaction is started.
		assertOpen();

		// True only if this call started the transaction; it alone decides whether this method
		// commits or rolls back, so a transaction the caller opened is left alone.
		boolean needsTx = beginIfNeeded();

		ExecutionContext aContext = null;

		try {
            // Explain builds the full executable plan, including optimization unless the query is
            // given as a plan, so the printed plan matches what would actually run.
            ExecutablePlan aExecPlan = getExecutablePlanForExplain(theQuery);
            aContext = aExecPlan.getExecutionContext();
            
			String aExplain = aExecPlan.explain(getNamespaces(theQuery), verbose);

			// The explanation is already a finished string, so the transaction can be committed
			// right away, unlike the read methods, which defer the commit to the end of the
			// result.
			if (needsTx) {
				mConnection.commit();
			}

			return aExplain;
		}
		catch (Throwable t) {
			// Null is passed as the context because the finally block below already closes it, so
			// it is not closed twice on this path.
			throw handleError(null, theQuery.getMonitor(), t, needsTx);
		}
		finally {
			AutoCloser.close(aContext);
		}
	}

	public BooleanQueryResult executeAsk(final ReadQuery<BooleanQueryResult> theQuery, final OnQueryEnd theHandler) throws ExecutionException {
		return executeAskPlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler);
	}

	public BooleanQueryResult executeAskPlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor, OnQueryEnd theHandler) throws ExecutionException {
		assertOpen();

		boolean needsTx = beginIfNeeded();

		// The commit is attached to the end handler rather than run here, because the returned
		// result still reads from the open transaction until it reports its end.
		OnQueryEnd onEnd = needsTx ? OnQueryEnd.both(mConnection::commit, theHandler) : theHandler;

		ExecutionContext aContext = null;

		try {
			ExecutablePlan aPlan = getExecutablePlan(theGetPlan, theMonitor, getMappingDictionaryFactory(), USE_QUERY_DICTIONARY, DO_OPTIMIZE);
			aContext = aPlan.getExecutionContext();
			// Each solution becomes true when its multiplicity is above zero, so the answer
			// depends only on whether a solution with positive multiplicity is produced.
			return new IteratorAsBooleanQueryResult(
				                   CloseableIterator.transform(aPlan.execute(), theSolution -> theSolution.getMultiplicity() > 0),
			                                       onEnd::handle);
		}
		catch (final Throwable t) {
			// The context may still be null if planning failed before it was assigned; in that
			// case getExecutablePlan has already closed its own partial context.
			throw handleError(aContext, theMonitor, t, needsTx);
		}
	}

	public GraphQueryResult executeGraph(final ReadQuery<GraphQueryResult> theQuery, final OnQueryEnd theHandler) throws ExecutionException {
		// Namespaces are parsed from the query text once here and handed to the graph result
		// alongside the statements.
		return executeGraphPlan(() -> planFor(theQuery), getNamespaces(theQuery), theQuery.getMonitor(), theHandler);
	}

	/**
	 * Executes a Graph query plan against the target graph(s) and returns the matching statements.
	 * {@code theHandler} is notified when the query ends.
	 * 
	 * @param theGetPlan supplier for the query plan
	 * @param theNamespaces the namespaces to use
	 * @param theMonitor    the monitor for the query
	 * @param theHandler    the query end handler
	 * @return the statements matching the query
	 * @throws ExecutionException execution exception
	 * @see ExecutionMonitor
	 */
	public GraphQueryResult executeGraphPlan(final Supplier<Plan> theGetPlan, Iterable<Namespace> theNamespaces, final ExecutionMonitor theMonitor, final OnQueryEnd theHandler)
			throws ExecutionException {
		assertOpen();

		final boolean needsTx = beginIfNeeded();

		final OnQueryEnd handler = needsTx ? OnQueryEnd.both(mConnection::commit, theHandler) : theHandler;

		ExecutionContext aContext = null;

		try {
			ExecutablePlan aExecutablePlan = getExecutablePlan(theGetPlan, theMonitor, getMappingDictionaryFactory(), USE_QUERY_DICTIONARY, DO_OPTIMIZE);
			aContext = aExecutablePlan.getExecutionContext();
			// The statement iterator is derived from the executable plan itself rather than from
			// execute(), so it builds statements from the plan's own output.
			OpBasedStatementIterator aIter = OpBasedStatementIterator.fromExecutablePlan(aExecutablePlan);

			return new IteratorAsGraphQueryResult(aIter, theNamespaces, handler::handle);

		}
		catch (final Throwable t) {
			throw handleError(aContext, theMonitor, t, needsTx);
		}
	}

	/**
	 * Returns whether a transaction was begun, so that callers only commit or roll back work they
	 * started; nested calls inside a caller's transaction see false.
	 */
	private boolean beginIfNeeded() {
		if (!mConnection.isTransactionActive()) {
			mConnection.begin();
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * This method never returns normally; its ExecutionException return type lets callers write
	 * throw handleError(...) so the compiler knows the catch block ends there.
	 */
	private ExecutionException handleError(ExecutionContext theContext, ExecutionMonitor theMonitor, Throwable theError, boolean theRollback) throws ExecutionException {
		// The monitor is told about every failure before cleanup, so it sees the original error
		// even if the rollback or close below fails.
		theMonitor.exceptionTriggered(theError);

		if (theRollback) {
			mConnection.rollback();
		}

		AutoCloser.close(theContext);

		// An ExecutionException is rethrown as is, so it is not wrapped twice; any other
		// throwable, including errors, is wrapped in a new ExecutionException.
		Throwables.throwIfInstanceOf(theError, ExecutionException.class);
		throw new ExecutionException(theError);
	}

	/**
	 * Execute the specified query and return the results. Optionally notify {@code handler} after evaluation is complete.
	 *
	 * @param theQuery the query to execute
	 * @param theHandler      the query end handler
	 * @return the results of query evaluation
	 */
	public PathQueryResult executePath(final ReadQuery<PathQueryResult> theQuery, final OnQueryEnd theHandler) throws ExecutionException {
		return executePathPlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler);
	}

	public PathQueryResult executePathPlan(final Supplier<Plan> theGetPlan, final ExecutionMonitor theMonitor, final OnQueryEnd theHandler) throws ExecutionException {
		assertOpen();

		final boolean needsTx = beginIfNeeded();

		final OnQueryEnd aOnEnd = needsTx ? OnQueryEnd.both(mConnection::commit, theHandler) : theHandler;
		ExecutionContext aContext = null;

		try {
			// This plan is read from the supplier separately from the one getExecutablePlan
			// obtains; it provides the path node and the variable names used below.
			Plan aOrigPlan = theGetPlan.get();

			// Throws ExecutionException when the plan has no Path node, which ends up in
			// handleError like any other failure.
			PathPlanNode aPathPlanNode = findPathNode(aOrigPlan);

			final ExecutablePlan aExecutablePlan = getExecutablePlan(theGetPlan, theMonitor, getMappingDictionaryFactory(), USE_QUERY_DICTIONARY, DO_OPTIMIZE);
			aContext = aExecutablePlan.getExecutionContext();

			PlanVarInfo aVarInfo = aOrigPlan.getVarInfo();

			List<String> aPathStartVars = Lists.newArrayListWithExpectedSize(2);
			List<String> aPathEndVars = Lists.newArrayListWithExpectedSize(2);
			// Terminals and the path variable are held as integer variable ids; PlanVarInfo maps
			// them to names, for example id 3 to "s".
			int aStart = aPathPlanNode.getPathStart().getVariable();
			String aStartVar = aVarInfo.getName(aStart);
			int aEnd = aPathPlanNode.getPathEnd().getVariable();
			String aEndVar = aVarInfo.getName(aEnd);
			int aPath = aPathPlanNode.getPathVariable().getName();

			// These lists collect each terminal pattern's extra variables, without the terminal
			// variable itself; the terminal name is added in front only after the iteration is
			// built.
			getPathTerminalVariables(aPathPlanNode.getPathStart(), aPathStartVars, aVarInfo);
			getPathTerminalVariables(aPathPlanNode.getPathEnd(), aPathEndVars, aVarInfo);

			OpBasedPathIteration aIter = new OpBasedPathIteration(aExecutablePlan.execute(),
			                                                      aPath,
			                                                      aStartVar,
			                                                      aEndVar,
			                                                      aPathStartVars,
			                                                      aPathEndVars,
			                                                      ExecutablePlans.getMappings(aExecutablePlan),
			                                                      aVarInfo);

			// Edge variables are the path pattern's variables other than the start and end ids;
			// for a pattern over s, p and e with start s and end e this gives [p].
			List<String> aEdgeVars = aPathPlanNode.getPath()
				.getAllVars()
				.stream()
				.filter(v -> v != aStart && v != aEnd)
				.map(aVarInfo::getName)
				.collect(Collectors.toList());

			// Start and end names are put first only now, because the iteration above received the
			// terminal lists without them; continuing the example, a start pattern over s and t
			// becomes [s, t].
			aPathStartVars.add(0, aStartVar);
			aPathEndVars.add(0, aEndVar);
			// Edge variables are framed by the endpoints, so [p] becomes [s, p, e], giving the
			// path result each edge from start to end.
			aEdgeVars.add(0, aStartVar);
			aEdgeVars.add(aEndVar);

			return new IteratorAsPathQueryResult(aIter, aPathStartVars, aPathEndVars, aEdgeVars, aOnEnd::handle);

		}
		catch (final Throwable t) {
			throw handleError(aContext, theMonitor, t, needsTx);
		}
	}

	/**
	 * Execute the specified query and return the results. Optionally notify {@code handler} after evaluation is complete.
	 *
	 * @param theQuery the query to execute
	 * @param theHandler      the query end handler
	 * @return the results of query evaluation
	 */
	public SelectQueryResult executeSelect(final ReadQuery<SelectQueryResult> theQuery, final OnQueryEnd theHandler) throws ExecutionException {
		return executeSelectPlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler);
	}

	public SelectQueryResult executeSelectPlan(final Supplier<Plan> theGetPlan, final ExecutionMonitor theMonitor, final OnQueryEnd theHandler) throws ExecutionException {
		assertOpen();

		boolean needsTxn = beginIfNeeded();

		final OnQueryEnd onEnd = needsTxn ? OnQueryEnd.both(mConnection::commit, theHandler) : theHandler;

		ExecutionContext aContext = null;

		try {

			final ExecutablePlan aExecutablePlan = getExecutablePlan(theGetPlan, theMonitor, getMappingDictionaryFactory(), USE_QUERY_DICTIONARY, DO_OPTIMIZE);
			aContext = aExecutablePlan.getExecutionContext();

			// The binding set iteration uses the projection variables, the plan's mappings and its
			// variable info to turn operator solutions into named bindings; the same projection
			// list also sets the result's columns.
			return new IteratorAsTupleQueryResult(new OpBasedBindingSetIteration(aExecutablePlan.execute(),
			                                                                     aExecutablePlan.getProjectionVariables(),
			                                                                     ExecutablePlans.getMappings(aExecutablePlan),
			                                                                     aExecutablePlan.getPlan().getVarInfo()),
			                                      aExecutablePlan.getProjectionVariables(), onEnd::handle);
		}
		catch (final Throwable t) {
			throw handleError(aContext, theMonitor, t, needsTxn);
		}
	}

	/**
	 * Execute the specified update.
	 *
	 * @param theGetPlan
	 *            supplier for the update plan
	 * @return true once the update has been executed
	 */
	private boolean executeUpdatePlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor) throws ExecutionException {
		assertOpen();

		boolean needsTx = beginIfNeeded();

		ExecutablePlan aExecutablePlan = null;

		try {
			// Updates are executed over the index's own mappings with no query dictionary, but
			// with optimization.
			aExecutablePlan = getExecutablePlan(theGetPlan, theMonitor, getMappingDictionaryFactory(), NO_QUERY_DICTIONARY, DO_OPTIMIZE);
			// Counting the iterator pulls every solution, which is what carries out the update;
			// the count itself is thrown away.
			CloseableIterator.size(aExecutablePlan.execute());

			// The update has fully run by this point, so a transaction begun here is committed
			// before returning, not deferred to a handler.
			if (needsTx) {
				mConnection.commit();
			}

			return true;
		}
		catch (final Throwable t) {
			// Null is passed because the finally block closes the execution context whenever a
			// plan was built.
			throw handleError(null, theMonitor, t, needsTx);
		}
		finally {
			if (aExecutablePlan != null) {
				AutoCloser.close(aExecutablePlan.getExecutionContext());
			}
		}
	}

	public boolean executeUpdate(UpdateQuery theQuery) throws ExecutionException {
		return executeUpdatePlan(() -> planFor(theQuery), theQuery.getMonitor());
	}

	public SelectQueryResult executePlan(final ReadQuery<SelectQueryResult> theQuery, final OnQueryEnd theHandler) throws ExecutionException {
		return executePlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler);
	}

	public SelectQueryResult executePlan(final Supplier<Plan> theGetPlan, final ExecutionMonitor theMonitor, final OnQueryEnd theHandler) throws ExecutionException {
		assertOpen();

		final boolean needsTxn = beginIfNeeded();
		final OnQueryEnd onEnd = needsTxn ? OnQueryEnd.both(mConnection::commit, theHandler) : theHandler;

		ExecutionContext aContext = null;

		try {

			// Unlike executeSelectPlan, the plan is not optimized; getExecutablePlan instead
			// assigns constant ids to it directly against the index mappings.
			final ExecutablePlan aExecutablePlan = getExecutablePlan(theGetPlan, theMonitor, getMappingDictionaryFactory(), USE_QUERY_DICTIONARY, DO_NOT_OPTIMIZE);
			aContext = aExecutablePlan.getExecutionContext();

			return new IteratorAsTupleQueryResult(new OpBasedBindingSetIteration(aExecutablePlan.execute(),
			                                                                     aExecutablePlan.getProjectionVariables(),
			                                                                     ExecutablePlans.getMappings(aExecutablePlan),
			                                                                     aExecutablePlan.getPlan().getVarInfo()),
			                                      aExecutablePlan.getProjectionVariables(), onEnd::handle);
		}
		catch (final Throwable t) {
			throw handleError(aContext, theMonitor, t, needsTxn);
		}
	}

	private PathPlanNode findPathNode(final Plan thePlan) {
		// PlanNodes.find searches from the plan's root node for the first node whose type is Path.
		Optional<PlanNode> aResult = PlanNodes.find(thePlan.getNode(), n -> n.getType() == PlanNodeType.Path);
		return (PathPlanNode) aResult.orElseThrow(() -> new ExecutionException("Invalid path query or incorrect translation: path operator not found"));
	}

	private void getPathTerminalVariables(final PathTerminal theTerminal, final List<String> theVars, final PlanVarInfo theVarInfo) {
		// The visitor only defines a case for pattern terminals, whose pattern variables, minus
		// the terminal variable, are appended in order to theVars.
		theTerminal.accept(new PathTerminalVisitor<Void>() {
			@Override
			public Void visit(final PatternPathTerminal theTerminal) {
				theTerminal.getPattern()
					.getAllVars()
					.stream()
					.filter(v -> v != theTerminal.getVariable())
					.map(theVarInfo::getName)
					.forEach(theVars::add);
				return null;
			}
		});
	}

	private Plan planFor(final Query<?> query) {
		// Engine options and the connection's properties are combined into one option set, and the
		// query's parameters and dataset are set on the same builder.
		PlanContext.PlanContextBuilder aBuilder = PlanContext.builder()
			.connection(mConnection)
			.setAll(Options.combine(mOptions, mConnection.getConnectionProperties()))
			.set(Plans.PARAMETERS, query.getParameters())
			.set(Plans.DATASET, query.getDataset())
			.services(mServiceRegistry)
			.filter(mFilter)
			.graphMapper(mGraphMapper);

		// Both helpers return -1 for anything that is not a ReadQuery; that value, and any -1 a
		// ReadQuery reports, leaves the option unset.
		final long aLimit = limit(query);
		final long aOffset = offset(query);

		if (aLimit != -1) {
			aBuilder.set(Plans.LIMIT, aLimit);
		}

		if (aOffset != -1) {
			aBuilder.set(Plans.OFFSET, aOffset);
		}

		// Namespaces are added only when the connection can be seen as an index connection;
		// otherwise the planner gets none from here.
		mConnection.as(ConnectableIndexConnection.class)
		           .map(ConnectableIndexConnection::getNamespaces)
		           .ifPresent(theNamespaces -> theNamespaces.forEach(aBuilder::namespace));

		try {
			return aBuilder.build().planFor(query);
		}
		catch (final PlanException e) {
			// Planning failures are wrapped so that every entry point reports one exception type
			// through handleError.
			throw new ExecutionException(e);
		}
	}

	/**
	 * The returned function is applied in getExecutablePlan only when a memory context exists, and
	 * it builds a fresh dictionary for the given index connection each time.
	 */
	private Function<IndexConnection, MappingDictionary> getMappingDictionaryFactory() {
		return theIdxConn -> {
			MappingDictionary aIndexMappings = theIdxConn.getIndex().getMappings();

			QueryMappingDictionary aQueryDictionary = SimpleQueryMappingDictionary.create(aIndexMappings);

			// The language handler and edge property setting are read from the index connection's
			// options now, so the deferred dictionary below uses the values in force when the
			// factory ran.
			final LanguageHandler aHandler = theIdxConn.getOptions()
			                                          .get(DatabaseOptions.LANGUAGE_NORMALIZATION)
			                                          .handler();
			final boolean aEdgeProperties = theIdxConn.getOptions().get(DatabaseOptions.EDGE_PROPERTIES);

			// When the index mappings are already memory-mapped query mappings, the simple query
			// dictionary over them is used without any fallback.
			if (aIndexMappings instanceof MMQueryMappingDictionary) {
				return aQueryDictionary;
			}
			// This supplier only describes how to build the memory-backed dictionary; nothing is
			// built here, and the threshold dictionary decides, using mOptions, whether and when
			// to call it.
			java.util.function.Supplier<MMQueryMappingDictionary> mmDict = () -> MMQueryMappingDictionary.create(mMemoryContext, aIndexMappings, aHandler, aEdgeProperties);
			return new SizeThresholdFallbackDictionary(aQueryDictionary, mOptions, mmDict);
		};
	}

	private ExecutablePlan getExecutablePlanForExplain(final Query<?> theQuery) throws ExecutionException {
		// queries given as plans are explained without optimization
		boolean aOptimize = !(theQuery instanceof ReadQuery && ((ReadQuery) theQuery).isPlan());

		// Memoizing the supplier makes planFor run at most once however many times the plan is
		// requested while building the executable plan.
		return getExecutablePlan(Suppliers.memoize(() -> planFor(theQuery)), theQuery.getMonitor(), getMappingDictionaryFactory(), USE_QUERY_DICTIONARY, aOptimize);
	}

	@VisibleForTesting
    ExecutablePlan getExecutablePlan(Supplier<Plan> theGetPlan, final ExecutionMonitor theMonitor, Function<IndexConnection, MappingDictionary> theDictionaryFactory, final boolean theUseQueryDictionary,
			final boolean theOptimizePlan)
			throws ExecutionException {
		// Index access goes through the index view of the connection; a connection without one
		// cannot run queries at all.
		IndexConnection aIdxConn = mConnection.as(IndexConnection.class)
		                                     .orElseThrow(() -> new ExecutionException("Must provide a connection to the database in order to execute a query."));

		// The public entry points begin the transaction first; calling this method directly
		// without one fails here with IllegalArgumentException.
		Preconditions.checkArgument(aIdxConn.isInTransaction(), "The index transaction should have begun before evaluating a query plan");

		// This reader is only used to fetch mappings while the plan is set up and is closed in the
		// finally block before the executable plan is used.
		final IndexReader aReader = aIdxConn.getReader();
		MappingDictionary aDictionary = aReader.getMappings();

		ExecutionContext aContext = null;

		try {

			IndexConnection aOverrideConnection = aIdxConn;

			Plan aPlan = theGetPlan.get();

			// With a query dictionary, the base is always a simple query dictionary over the index
			// mappings, replaced by the factory's dictionary when a memory context is present.
			if (theUseQueryDictionary) {
				// a simple query dictionary over the index mappings is used
				// unless a memory context is available
				aDictionary = SimpleQueryMappingDictionary.create(aDictionary);

				if (mMemoryContext != null) {
					aDictionary = theDictionaryFactory.apply(aIdxConn);
				}
				// The wrapping index connection makes any reader or writer that execution opens
				// return this dictionary instead of the index's own mappings.
				aOverrideConnection = new OverrideMappingDictionaryIndexConnection(aIdxConn, aDictionary);
			}
			// A read-write connection gets the read-write wrapper so that writes stay available to
			// update plans; either wrapper answers index connection lookups with the override
			// connection.
			final ConnectableConnection aConnection = (mConnection instanceof TransactionalConnectableRWConnection)
				? new QueryTransactionalConnectableRWConnection(((TransactionalConnectableRWConnection) mConnection), aOverrideConnection)
				: new QueryTransactionalConnectableConnection(mConnection, aOverrideConnection);

			if (!theOptimizePlan) {
				// without optimization, constant ids are assigned directly
				// against the index mappings
				aPlan = Plan.create(AssignConstantIds.assign(aPlan.getNode(), aReader.getMappings()),
        		                              aPlan.getQueryDataset(),
        		                              aPlan.getVarInfo());
			}

			// The context receives the wrapped connection, the possibly rewritten plan and the
			// chosen dictionary, so operators and mappings agree on which dictionary they use.
			aContext = ExecutionContext.builder(aConnection, aPlan)
				.monitor(theMonitor)
				.setAll(mOptions)
				.activeGraphCache(CachedActiveGraph.of(aPlan.getQueryDataset()))
				.graphFilter(mFilter)
				.graphMapper(mGraphMapper)
				.memoryContext(mMemoryContext)
				.mappings(aDictionary)
				.serviceRegistry(mServiceRegistry)
				.build();

			// The monitor sees the finished context before the executable plan is created, so a
			// failure while creating it is still reported through the catch blocks.
			theMonitor.preExecution(aContext);

			return theOptimizePlan
			       ? ExecutablePlanFactory.Instance.createOptimized(aContext)
			       : ExecutablePlanFactory.Instance.create(aContext);
		}
		catch (final DrasatorSecurityException e) {
			theMonitor.exceptionTriggered(e);
			AutoCloser.close(aContext);

			// Security failures are converted into ExecutionException carrying the original
			// message; other exceptions are rethrown unchanged after the same monitor report and
			// cleanup.
			throw new ExecutionException(e.getMessage(), e);
		}
		catch (final Exception e) {
			theMonitor.exceptionTriggered(e);
			AutoCloser.close(aContext);
			throw e;
		}
		finally {
			// Runs on success too; the returned plan relies on the connections held by its
			// context, not on this reader.
			IndexUtils.closeQuietly(aReader);
		}
	}

	private static long limit(final Query theQuery) {
		if (theQuery instanceof ReadQuery) {
			return ((ReadQuery) theQuery).limit();
		}
		else {
			return -1;
		}
	}

	private static long offset(final Query theQuery) {
		if (theQuery instanceof ReadQuery) {
			return ((ReadQuery) theQuery).offset();
		}
		else {
			return -1;
		}
	}

	private static Iterable<Namespace> getNamespaces(final Query theQuery) {
		// Namespace prefixes come from parsing the query string, not from the plan or the index
		// connection.
		return SPARQLUtil.getNamespaces(theQuery.getQueryString());
	}

	protected void assertOpen() {
		if (!mConnection.isOpen()) {
			throw new IllegalStateException("Cannot query against a closed connection");
		}
	}

	private static class QueryTransactionalConnectableConnection extends DelegatingTransactionalConnectableConnection {

		/**
		 * The index connection, possibly the dictionary-overriding one, that this wrapper hands
		 * out instead of the wrapped connection's own.
		 */
		private final IndexConnection mIdxConn;

		/**
		 * Create a new QueryTransactionalConnectableConnection.
		 *
		 * @param theConn the wrapped ConnectableConnection
		 * @param theIdxConn  the query index connection
		 */
		QueryTransactionalConnectableConnection(final TransactionalConnectableConnection theConn, final IndexConnection theIdxConn) {
			super(theConn);

			mIdxConn = theIdxConn;
		}

		@Override
		public <T> Optional<T> as(final Class<T> theType) {
			// Any requested type that is IndexConnection or a subtype of it is answered with the
			// query index connection; all other types go to the wrapped connection.
			if (IndexConnection.class.isAssignableFrom(theType)) {
				return Optional.of((T) mIdxConn);
			}
			else {
				return super.as(theType);
			}
		}

		@Override
		public void close() throws Exception {
			// Only the query index connection is closed here; the wrapped connection is not closed
			// by this method.
			mIdxConn.close();
		}
	}

	private static final class QueryTransactionalConnectableRWConnection extends DelegatingTransactionalConnectableRWConnection {

		private final IndexConnection mIdxConn;

		/**
		 * Create a new QueryTransactionalConnectableRWConnection.
		 *
		 * @param theConn the wrapped connection
		 * @param theIdxConn the query index connection
		 */
		QueryTransactionalConnectableRWConnection(final TransactionalConnectableRWConnection theConn, final IndexConnection theIdxConn) {
			super(theConn);

			mIdxConn = theIdxConn;
		}

		@Override
		public <T> Optional<T> as(final Class<T> theType) {
			// Same lookup rule as the read-only wrapper, so execution through a read-write
			// connection sees the same overriding index connection.
			if (IndexConnection.class.isAssignableFrom(theType)) {
				return Optional.of((T) mIdxConn);
			}
			else {
				return super.as(theType);
			}
		}

		@Override
		public void close() throws Exception {
			// As in the read-only wrapper, closing releases the query index connection and does
			// not close the wrapped connection.
			mIdxConn.close();
		}
	}

	/**
	 * {@link IndexConnection} that returns query mapping dictionaries for
	 * iteration and execution, regardless of the index the query connection is
	 * accessing
	 */
	private static class OverrideMappingDictionaryIndexConnection extends DelegatingIndexConnection {

		private static final Logger LOGGER = LoggerFactory.getLogger(OverrideMappingDictionaryIndexConnection.class);

		private final MappingDictionary mDict;

		private OverrideMappingDictionaryIndexConnection(final IndexConnection theIndexConnection, final MappingDictionary theDict) {
			super(theIndexConnection);

			mDict = theDict;
		}

		@Override
		public IndexReader getReader() {
			// Each reader opened through this connection is wrapped, so its getMappings returns
			// the shared query dictionary.
			return new OverrideMappingDictionaryIndexReader(super.getReader(), mDict);
		}

		@Override
		public IndexWriter getWriter() throws IndexException {
			// Writers are wrapped the same way, so updates through this connection see the same
			// dictionary as reads.
			return new OverrideMappingDictionaryIndexWriter(super.getWriter(), mDict);
		}

		@Override
		public void close() throws IndexException {
			// The dictionary is closed first, and an IOException from it is only logged, so the
			// wrapped index connection is still closed afterwards.
			try {
				mDict.close();
			}
			catch (final IOException e) {
				LOGGER.warn("Error closing dictionary {}", mDict, e);
			}

			super.close();
		}
	}

	/**
	 * {@link IndexReader} that always returns the given mapping dictionary
	 */
	private static class OverrideMappingDictionaryIndexReader extends DelegatingIndexReader {

		private final MappingDictionary mMappingDictionary;

		OverrideMappingDictionaryIndexReader(final IndexReader theReader, final MappingDictionary theMappingDictionary) {
			super(theReader);

			mMappingDictionary = theMappingDictionary;
		}

		@Override
		public MappingDictionary getMappings() {
			// All other reader operations go to the wrapped reader; only the mappings are
			// replaced.
			return mMappingDictionary;
		}
	}

	/**
	 * {@link IndexWriter} that always returns the given mapping dictionary
	 */
	private static class OverrideMappingDictionaryIndexWriter extends DelegatingIndexWriter {

		private final MappingDictionary mMappingDictionary;

		OverrideMappingDictionaryIndexWriter(final IndexWriter theReader, final MappingDictionary theMappingDictionary) {
			super(theReader);

			mMappingDictionary = theMappingDictionary;
		}

		@Override
		public MappingDictionary getMappings() {
			// All other writer operations go to the wrapped writer; only the mappings are
			// replaced.
			return mMappingDictionary;
		}
	}
}
