/*
 * Holds the per-query state needed to run an optimized plan over a connection: options, graph
 * filter and mapper, memory context, mappings, metrics, execution monitor and service registry,
 * plus a reader, solution factory and cardinality notifier that are each created on first use.
 * BuilderImpl collects these values and build() passes them to the private constructor;
 * toBuilder() and copyFor() derive new contexts that share the same monitor, metrics, memory
 * context and mappings. The expected order is preexecute() to reserve memory blocks and signal the
 * monitor, then getter calls by operators during evaluation, then close() to finish and report
 * metrics and release resources. A queue of stored-query names tracks nested stored queries so
 * that one already running is not entered again.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.DelegatingQueryMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.EstimationKeys;
import com.selrobex.drasator.index.statistics.SelectivityStatisticsOptions;
import com.selrobex.drasator.index.statistics.UpdateableEstimationCache;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.PlanCacheKey;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.CardinalityFeedbackNotifier;
import com.selrobex.drasator.plan.eval.operator.impl.LazySolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.PathPropagatingSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProvider;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProviders;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Queues;

import java.util.Collection;
import java.util.Collections;
import java.util.Queue;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExecutionContextImpl implements ExecutionContext {

	/**
	 * The logger is keyed to the ExecutionContext interface rather than to this class, so its
	 * output appears under the interface's logger name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionContext.class);

	private final ConnectableConnection mConnection;

	private final IndexConnection mIndexConnection;

	/**
	 * Source of the optimized plan, its plan cache key and its dataset; the optimized plan may be
	 * null, which the solution factory setup handles with an empty node.
	 */
	private final PlanReuseResult mCachedPlan;

	/**
	 * Filled by the first getReader() call and then reused for the lifetime of this context.
	 */
	private IndexReader mReader;

	private final ExecutionMonitor mExecutionMonitor;

	/**
	 * Memoized so the factory is built at most once, on the first getSolutionFactory() call.
	 */
	private final Supplier<SolutionFactory<?>> mSolutionFactory;

	private final MemoryContext mMemoryContext;

	private final Options mOptions;

	// cache of the active graph, for performance reasons
	private final CachedActiveGraph mCachedActiveGraph;

	private final GraphFilter mGraphFilter;

	private final GraphMapper mGraphMapper;

	private final ServiceRegistry mServiceRegistry;

	/**
	 * May be null until getMappings() derives a dictionary from the reader; close() closes it only
	 * when it is non-null.
	 */
	private QueryMappingDictionary mMappings;

	private final QueryMetrics mQueryMetrics;

	private CardinalityFeedbackNotifier mCardinalityNotifier;

	/**
	 * Names of the stored queries currently being evaluated in this context; null until the first
	 * enterQuery() unless the builder supplied names.
	 */
	private Queue<String> mQueryNames;

	/**
	 * Makes close() idempotent: a second call returns before anything is finished or released
	 * again.
	 */
	private boolean mClosed = false;

	/**
	 * @param theConnection the connection on which this plan is run. Must not be {@code null}.
	 * @param thePlan the plan for this query. Must not be {@code null}.
	 * @param theOptions the context of the execution
	 * @param theGraphFilter the graph filter to be applied during execution
	 * @param theGraphMapper the graph mapper to be applied during execution
	 * @param theMemoryContext the memory context this query can use
	 * @param theExecutionMonitor a monitor for execution events. Must not be {@code null}.
	 * @param theCachedActiveGraph the cachedGraphDataset for the query's queryDataset
	 * @param theRegistry The registry for services that may be invoked at runtime.
	 * @param theMetrics A metrics instance to share between executions in this execution.
	 */
	private ExecutionContextImpl(final ConnectableConnection theConnection, final PlanReuseResult thePlan, final ExecutionMonitor theExecutionMonitor,
			      final CachedActiveGraph theCachedActiveGraph, final GraphFilter theGraphFilter, final GraphMapper theGraphMapper,
			      final Options theOptions, final MemoryContext theMemoryContext, final QueryMappingDictionary theMappings,
			      final ServiceRegistry theRegistry, final Queue<String> theQueryNames, final QueryMetrics theMetrics) {

		// Both are required; the monitor is also used by the default QueryMetrics callback and by
		// close().
		assert theConnection != null;
		assert theExecutionMonitor != null;

		final Plan optimized = thePlan.getOptimizedPlan();
		// the solution factory is created on first use
		this.mSolutionFactory = Suppliers.memoize(() -> {
			return createSolutionFactory(theMappings, optimized == null ? PlanNodes.empty() : optimized.getNode(), theOptions);
		});
		mConnection = theConnection;
		mExecutionMonitor = theExecutionMonitor;
		mOptions = Options.unmodifiable(theOptions);
		// Fails with IllegalArgumentException when the connection cannot be viewed as an
		// IndexConnection, so every context has an index connection to read from.
		mIndexConnection = theConnection.as(IndexConnection.class).orElseThrow(IllegalArgumentException::new);
		mCachedActiveGraph = theCachedActiveGraph;
		mCachedPlan = thePlan;
		mGraphFilter = theGraphFilter;
		mGraphMapper = theGraphMapper;
		mMemoryContext = theMemoryContext;
		mServiceRegistry = theRegistry;
		mMappings = theMappings;
		mQueryNames = theQueryNames;
		// Without shared metrics, new ones are built from the memory limit and exceed-strategy
		// options, and their messages go to the monitor's query log.
		mQueryMetrics = theMetrics != null ? theMetrics
		                                   : new QueryMetrics(theOptions.get(ConnectionContext.QUERY_MEMORY_LIMIT),
		                                                      theOptions.get(ConnectionContext.QUERY_MM_EXCEEDS_STRATEGY),
		                                                      mExecutionMonitor::logQueryMessage);
	}

	@Override
	public Plan getPlan() {
		return mCachedPlan.getOptimizedPlan();
	}

	@Override
	public PlanReuseResult getCachedPlan() {
		return mCachedPlan;
	}

	@Override
	public boolean enterQuery(final String theQueryName) {
		// First entry: create the queue and record the name; ArrayDeque.add always succeeds, so
		// this returns true.
		if (mQueryNames == null) {
			mQueryNames = Queues.newArrayDeque();
			return mQueryNames.add(theQueryName);
		}
		// Returns false when the name is already active, e.g. entering "a" while "a" is still
		// running, which lets callers detect a stored query that recursively refers to itself.
		return !mQueryNames.contains(theQueryName) && mQueryNames.add(theQueryName);
	}

	@Override
	public Collection<String> getQueryNames() {
		// Returns a snapshot, so later enter or leave calls do not change a collection a caller
		// already holds.
		return mQueryNames == null ? ImmutableList.of() : ImmutableList.copyOf(mQueryNames);
	}

	@Override
	public void leaveQuery(final String theQueryName) {
		// Removes one occurrence; leaving a name that was never entered trips the assertion when
		// assertions are on and is otherwise ignored.
		final boolean found = mQueryNames != null && mQueryNames.remove(theQueryName);
		assert found : "Expected that this query runs in the context of the stored query " + theQueryName;
	}

	@Override
	public GraphFilter getGraphFilter() {
		return mGraphFilter;
	}

	@Override
	public GraphMapper getGraphMapper() {
		return mGraphMapper;
	}

	@Override
	public <T> T get(final Option<T> theOption) {
		return mOptions.get(theOption);
	}

	@Override
	public SolutionSequenceProvider getSolutionSequenceProvider() {
		// Managed sequences need both a memory context and the MEMORY_MANAGEMENT flag; otherwise
		// heap-backed sequences are returned.
		final boolean aUseMemoryManagement = mMemoryContext != null && MEMORY_MANAGEMENT;
		if (aUseMemoryManagement) {
			return SolutionSequenceProviders.managed(mMemoryContext);
		}
		return SolutionSequenceProviders.heap(true);
	}

	@Override
	public QueryMetrics getQueryMetrics() {
		return mQueryMetrics;
	}

	@Override
	public SolutionFactory<?> getSolutionFactory() {
		return mSolutionFactory.get();
	}

	@Override
	public ConnectableConnection getConnection() {
		return mConnection;
	}

	@Override
	public ExecutionMonitor getMonitor() {
		return mExecutionMonitor;
	}

	@Override
	public IndexReader getReader() {
		// The reader is only valid inside an open transaction, so the first call must happen after
		// the connection is open and in a transaction.
		if (mReader == null) {
			assert mIndexConnection.isOpen();
			assert mIndexConnection.isInTransaction();
			mReader = mIndexConnection.getReader();
		}

		return mReader;
	}

	@Override
	public QueryMappingDictionary getMappings() {
		if (mMappings == null) {
			// Wraps the reader's mappings in a delegating query dictionary, and also fetches the
			// reader if it was not yet created.
			mMappings = new DelegatingQueryMappingDictionary(getReader().getMappings());
		}
		return mMappings;
	}

	/**
	 * Indicate if an update operation can be performed on the connection.
	 */
	@Override
	public boolean canPerformUpdate() {
		// Only a transactional read-write connection supports updates; any other connection type
		// yields false.
		return mConnection instanceof TransactionalConnectableRWConnection;
	}

	/**
	 * Return the execution options to be used for this execution.
	 */
	@Override
	public Options getOptions() {
		return mOptions;
	}

	@Override
	public CachedActiveGraph getCachedActiveGraph() {
		return mCachedActiveGraph;
	}

	@Override
	public void close() throws OperatorException {
		if (mClosed) {
			return;
		}

		try {
			// Set before the closers run, so even if one of them fails the context is treated as
			// closed and a later call does nothing.
			mClosed = true;
			// Order matters: metrics are finished before they are handed to the monitor, and the
			// monitor is closed after receiving them; AutoCloser runs the remaining steps when an
			// earlier one throws.
			AutoCloser.close(
				mQueryMetrics::finish,
				() -> mExecutionMonitor.updateMetrics(mQueryMetrics),
				mExecutionMonitor,
				() -> { if (mMemoryContext != null) mMemoryContext.releaseLocalBlocks(); },
				() -> { if (mMappings instanceof QueryMappingDictionary) mMappings.close(); }
			);
		}
		catch (Exception e) {
			// OperatorException is rethrown as is, and unchecked exceptions and errors propagate
			// unchanged; any other checked exception is wrapped in a new OperatorException.
			Throwables.propagateIfPossible(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

	@Override
	public void preexecute() {
		if (mMemoryContext != null) {
			// Reserves only the shortfall between estimated sequences and blocks this thread
			// already holds, e.g. estimate 5 with 3 available allocates 2, while estimate 2 with 3
			// available allocates 0.
			int availableLocal = (int)mMemoryContext.getThreadLocalBlocks();
			mMemoryContext.allocateLocalBlocks(Math.max(0, PlanUtil.estimateNumberOfSequences(mCachedPlan.getOptimizedPlan()) - availableLocal));
		}

		mExecutionMonitor.executionStarted(getPlan());
	}

	@Override
	public SolutionIterator<Solution> optimizeAndExecuteChild(final Plan thePlan) {
		// Delegates to executable() with its flag set to true and runs the result as a child of
		// this execution.
		return executable(thePlan, true).executeChild();
	}

	@Override
	public ExecutionContextImpl copyFor(final PlanReuseResult theReusedPlan) {
		final QueryDataset dataset = theReusedPlan.getOptimizedPlan().getQueryDataset();
		// Compared by reference: the active-graph cache is reused only when the reused plan has
		// the very same dataset object, otherwise a fresh cache is built for it.
		final CachedActiveGraph ag = mCachedActiveGraph.getQueryDataset() == dataset
		                             ? mCachedActiveGraph
		                             : CachedActiveGraph.of(dataset);
		// All other settings, including metrics and query names, come from this context through
		// toBuilder().
		return toBuilder().planReuseResult(theReusedPlan)
			.activeGraphCache(ag)
			.build();
	}

	@Override
	public MemoryContext getMemoryContext() {
		return mMemoryContext;
	}

	@Override
	public ServiceRegistry getServiceRegistry() {
		return mServiceRegistry;
	}

	@Override
	public BuilderImpl toBuilder() {
		// The builder copies the query-name queue into a new deque, so a derived context tracks
		// nested queries on its own while sharing the metrics object with this one.
		return new BuilderImpl(mConnection, mCachedPlan, mExecutionMonitor)
			.setAll(mOptions)
			.activeGraphCache(mCachedActiveGraph)
			.memoryContext(mMemoryContext)
			.mappings(mMappings)
			.graphFilter(mGraphFilter)
			.graphMapper(mGraphMapper)
			.serviceRegistry(mServiceRegistry)
			.queryNames(mQueryNames)
			.queryMetrics(mQueryMetrics);
	}

	/**
	 * Chooses the base solution factory according to the options.
	 */
	private SolutionFactory<?> createSolutionFactory(final MappingDictionary theDictionary, final Options theOptions) {
		// A null dictionary means lean solutions are used regardless of the LAZY_SOLUTIONS option.
		if (theDictionary == null) {
			// without a dictionary, use the simplest implementation
			return new LeanSolutionFactory(Collections.emptySet());
		}

		// Lazy solutions need the dictionary, which is handed to LazySolutionFactory; the lean
		// factory receives only an empty set.
		final SolutionFactory<?> factory = theOptions.is(LAZY_SOLUTIONS) ? new LazySolutionFactory(theDictionary, Collections.emptySet())
		                                                                 : new LeanSolutionFactory(Collections.emptySet());
		LOGGER.debug("Solution factory implementation: {}", factory.getClass().getSimpleName());
		return factory;
	}

	private SolutionFactory<?> createSolutionFactory(final MappingDictionary theDictionary, final PlanNode thePlanRoot, final Options theOptions) {
		final SolutionFactory<?> aFactory = createSolutionFactory(theDictionary, theOptions);
		// If any node in the plan tree is of type Path, the base factory is wrapped so solutions
		// carry path information; otherwise the base factory is returned as is.
		if (PlanNodes.find(thePlanRoot, n -> n.getType() == PlanNodeType.Path).isPresent()) {
			return new PathPropagatingSolutionFactory(aFactory);
		}

		return aFactory;
	}

	@Override
	public CardinalityFeedbackNotifier getCardinalityNotifier() {
		// Created once on first request; later calls return the same notifier and its registered
		// listener.
		if (mCardinalityNotifier == null) {
			mCardinalityNotifier = createCardinalityFeedbackNotifier();
		}

		return mCardinalityNotifier;
	}

	private CardinalityFeedbackNotifier createCardinalityFeedbackNotifier() {
		final CardinalityFeedbackNotifier aNotifier = new CardinalityFeedbackNotifier();
		// With a cardinality cache capacity of zero or less, the notifier is returned with no
		// listener, so feedback is dropped.
		if (mOptions.get(SelectivityStatisticsOptions.CARDINALITY_CACHE_CAPACITY) > 0) {
			assert mCachedPlan.getOptimizedPlan() != null;

			// The plan cache, cache key, dataset and estimation cache are captured now, so the
			// listener keeps using these same objects for every later notification.
			final PlanCache aPlanCache = getReader().getPlanCache();
			final PlanCacheKey aPlanCacheKey = mCachedPlan.getPlanCacheKey();
			final QueryDataset aDataset = mCachedPlan.getOptimizedPlan().getQueryDataset();

			final UpdateableEstimationCache<EstimationKeys.KeyWithDataset> aCardinalityCache = getReader().getStatistics().getEstimationCache();
			// On each piece of feedback, the cached plan is evicted so it gets re-planned, and the
			// observed cardinality is stored as verified under the pattern paired with this plan's
			// dataset.
			aNotifier.register((thePattern, theCardinality) -> {
				// A plan without a cache key was never cached, so there is nothing to evict and
				// only the estimate is updated.
				if (aPlanCacheKey != null) {
					aPlanCache.remove(aPlanCacheKey);
				}
				aCardinalityCache.update(EstimationKeys.withDataset(thePattern, aDataset), Cardinality.verified(theCardinality));
			});
		}

		return aNotifier;
	}

	/**
	 * Collects constructor arguments; every setter returns the builder for chaining, and build()
	 * may be called more than once to create separate contexts.
	 */
	static final class BuilderImpl implements ExecutionContext.Builder {
		private final ConnectableConnection mConn;
		private PlanReuseResult mReusedPlan;
		private ExecutionMonitor mExecutionMonitor;
		/**
		 * Each builder owns its own option set, which setAll() and set() fill; build() passes it
		 * to the constructor, which stores it through Options.unmodifiable.
		 */
		private final Options mOptions = Options.create();
		private CachedActiveGraph mCachedActiveGraph;
		/**
		 * Defaults allow all graphs and apply no graph mapping when no filter or mapper is set.
		 */
		private GraphFilter mGraphFilter = GraphFilters.allowAll();
		private GraphMapper mGraphMapper = GraphMapper.none();

		private MemoryContext mMemoryContext;

		private ServiceRegistry mServiceRegistry;

		private QueryMappingDictionary mMappings;

		private Queue<String> mQueryNames;

		private QueryMetrics mMetrics;

		BuilderImpl(final ConnectableConnection theConn, final PlanReuseResult theReusedPlan, final ExecutionMonitor theMonitor) {
			mConn = theConn;
			mReusedPlan = theReusedPlan;
			mExecutionMonitor = theMonitor;
		}

		@Override
		public BuilderImpl planReuseResult(final PlanReuseResult theReusedPlan) {
			mReusedPlan = theReusedPlan;
			return this;
		}

		@Override
		public BuilderImpl setAll(final Options theOptions) {
			mOptions.setAll(theOptions);
			return this;
		}

		@Override
		public <T> BuilderImpl set(final Option<T> theOption, final T theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}

		@Override
		public BuilderImpl monitor(final ExecutionMonitor theExecutionMonitor) {
			mExecutionMonitor = theExecutionMonitor;
			return this;
		}

		@Override
		public BuilderImpl graphFilter(final GraphFilter theFilter) {
			mGraphFilter = theFilter;
			return this;
		}

		@Override
		public BuilderImpl graphMapper(final GraphMapper theMapper) {
			mGraphMapper = theMapper;
			return this;
		}

		@Override
		public BuilderImpl plan(final Plan thePlan) {
			// A plain plan is wrapped into a PlanReuseResult, replacing any reuse result given
			// earlier.
			mReusedPlan = PlanReuseResult.of(thePlan);
			return this;
		}

		@Override
		public BuilderImpl activeGraphCache(final CachedActiveGraph theCache) {
			mCachedActiveGraph = theCache;
			return this;
		}

		@Override
		public BuilderImpl memoryContext(final MemoryContext theMemoryContext) {
			mMemoryContext = theMemoryContext;
			return this;
		}

		@Override
		public BuilderImpl serviceRegistry(final ServiceRegistry theServiceRegistry) {
			mServiceRegistry = theServiceRegistry;
			return this;
		}

		@Override
		public BuilderImpl mappings(final QueryMappingDictionary theMappings) {
			mMappings = theMappings;
			return this;
		}

		@Override
		public BuilderImpl queryNames(final Iterable<String> theNames) {
			// A null argument keeps the names absent so the context creates its queue lazily;
			// otherwise the names are copied into a new deque owned by the built context.
			mQueryNames = theNames == null ? null : Queues.newArrayDeque(theNames);
			return this;
		}

		/**
		 * When left null, the built context creates its own metrics from the memory options
		 * instead of sharing an existing instance.
		 */
		public BuilderImpl queryMetrics(final QueryMetrics theMetrics) {
			mMetrics = theMetrics;
			return this;
		}

		@Override
		public ExecutionContextImpl build() {
			return new ExecutionContextImpl(mConn, mReusedPlan, mExecutionMonitor, mCachedActiveGraph, mGraphFilter, mGraphMapper,
			                                mOptions, mMemoryContext, mMappings, mServiceRegistry, mQueryNames, mMetrics);
		}
	}
}
