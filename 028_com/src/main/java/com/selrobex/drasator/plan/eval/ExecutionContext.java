/*
 * Holds everything a query plan needs while it is turned into an operator tree and run: the
 * connection and its index view, the plan, options, graph filter and mapper, memory context,
 * mappings and the service registry. A context can spawn child contexts through executable or
 * copyFor for sub-plans. Child contexts share the monitor, options and memory context and get
 * their own cleanup. The index reader and its transaction are opened lazily by getReader. Every
 * resource the context opens is registered with one AutoCloser, so close() must be called once
 * execution ends. Cancellation is delegated to a BaseCancellable built on the monitor.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.db.UncloseableConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.EstimationKeys;
import com.selrobex.drasator.index.statistics.SelectivityStatisticsOptions;
import com.selrobex.drasator.index.statistics.UpdateableEstimationCache;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.PathPlanNode;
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
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.impl.CardinalityFeedbackNotifier;
import com.selrobex.drasator.plan.eval.operator.impl.LazySolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.PathPropagatingSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProvider;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProviders;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.optimizer.JoinPathTerminals;
import com.selrobex.drasator.query.BaseCancellable;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Queues;

import java.util.Collections;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execution context contains all that is required and is available at runtime for building an operator tree of a query plan.
 */
public final class ExecutionContext implements AutoCloseable, CancelHook {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionContext.class);

    /**
     * Read once when the class loads. Setting the system property to false forces heap-backed
     * solution sequences even when a memory context is present.
     */
    private static final boolean MEMORY_MANAGEMENT = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.eval.memory.management", true);

    /**
     * Backing execution monitor
     */
    private final ExecutionMonitor mExecutionMonitor;

    /**
     * Backing connection
     */
    private final ConnectableConnection mConnection;
    /**
     * Index frontend to the connection, retrieved from {@link #mConnection}
     */
    private final IndexConnection mIndexConnection;

    /**
     * The query's {@link QueryMetrics}
     */
    private final QueryMetrics mQueryMetrics;

    /**
     * Set if current ExecutionContext started a new transaction and should be closing the transaction after ExecutionContext is closed.
     */
    private boolean mCloseTx;
    /**
     * A plan retrieved from the plan cache (if available and enabled) the fact it is cached is recorded in {@link PlanReuseResult}
     */
    private final PlanReuseResult mCachedPlan;
    /**
     * Current index reader, readers are mostly reused if the internal index connection  ({@link #mIndexConnection}) wasn't closed.
     */
    private IndexReader mReader;
    /**
     * All connection specific options.
     */
    private final Options mOptions;

    /**
     * Cache of calculated active graph for a given query dataset.
     */
    private final CachedActiveGraph mCachedActiveGraph;

    /**
     * Control which graphs are in the default graph
     */
    private final GraphFilter mGraphFilter;

    /**
     * Control mappings of named graphs to default graph
     */
    private final GraphMapper mGraphMapper;

    /**
     * A registry of remote service calls.
     */
    private final ServiceRegistry mServiceRegistry;

    /**
     * Collects everything this context must release on close(): a query-scoped mapping dictionary,
     * the transaction rollback hook and every reader opened by getReader.
     */
    private final AutoCloser mCleanup;

    private final MappingDictionary mMappings;

    /**
     * May be null; getSolutionSequenceProvider and translate then skip managed memory and block
     * preallocation.
     */
    private final MemoryContext mMemoryContext;

    /**
     * The actual solution factory which is memoized supplier
     */
    private final Supplier<SolutionFactory<?>> mSolutionFactory;

    /**
     * Chooses the lazy rather than the lean solution factory when a mapping dictionary is present.
     * Its default comes from a system property and is true when that property is unset.
     */
    public static final Option<Boolean> LAZY_SOLUTIONS = Option.create("solutions.values", SystemUtil.getPropertyAsBoolean("com.drasator.execution.solutions.values", true));

    /**
     * Built on the execution monitor, so cancellation points come from the monitor's supplier.
     */
    private final BaseCancellable mCancellable;

    /**
     * Created on the first call to getCardinalityNotifier and reused after that.
     */
    private CardinalityFeedbackNotifier mCardinalityNotifier;

    /**
     * Names of the stored queries currently being evaluated, used by enterQuery to detect
     * re-entry. Child contexts made by executable receive this same queue instance, while
     * toBuilder copies it.
     */
    private Queue<String> mQueryNames;

    private ExecutionContext(final ConnectableConnection theConnection,
                             final PlanReuseResult thePlan,
                             final ExecutionMonitor theExecutionMonitor,
                             final CachedActiveGraph theCachedActiveGraph,
                             final GraphFilter theFilter,
                             final GraphMapper theMapper,
                             final Options theOptions,
                             final MemoryContext theMemoryContext,
                             final MappingDictionary theMappings,
                             final ServiceRegistry theRegistry,
                             final Queue<String> theQueryNames) {
        assert theConnection != null;
        assert theExecutionMonitor != null;
        // The optimized plan may be null. The solution factory then inspects an empty plan node
        // instead.
        Plan aPlan = thePlan.getOptimizedPlan();

        // Memoized, so the factory is built on the first getSolutionFactory call only, and every
        // later call returns that same instance.
        mSolutionFactory = Suppliers.memoize(() -> createSolutionFactory(theMappings, aPlan == null ? PlanNodes.empty() : aPlan.getNode(), theOptions));
        mConnection = theConnection;
        mExecutionMonitor = theExecutionMonitor;
        // A read-only view, so neither operators nor child contexts can change this context's
        // options.
        mOptions = Options.unmodifiable(theOptions);
        // Every context needs an index view of its connection. A connection that cannot provide
        // one is rejected here, before anything is registered for cleanup.
        mIndexConnection = theConnection.as(IndexConnection.class)
                                        .orElseThrow(IllegalArgumentException::new);
        mCachedActiveGraph = theCachedActiveGraph;
        mCachedPlan = thePlan;
        mGraphFilter = theFilter;
        mGraphMapper = theMapper;
        mMemoryContext = theMemoryContext;
        mServiceRegistry = theRegistry;
        mMappings = theMappings;
        mCleanup = AutoCloser.create();
        mCancellable = new BaseCancellable(theExecutionMonitor);
        mQueryNames = theQueryNames;

        // Only a query-scoped dictionary is owned by this context and closed with it. Any other
        // dictionary belongs to the caller.
        if (mMappings instanceof QueryMappingDictionary) {
            mCleanup.register(mMappings);
        }

        // The rollback hook is registered up front but only acts if getReader started the
        // transaction, because mCloseTx is set there. A transaction started by someone else is
        // left alone.
        mCleanup.register(() -> {
            if (mCloseTx) {
                if (mIndexConnection.isInTransaction()) {
                    mIndexConnection.rollback();
                }
            }
        });

        // The per-query memory limit and the strategy to apply when it is exceeded come from the
        // options, so each child context gets its own QueryMetrics built from the same settings.
        long aQueryMemoryLimit = theOptions.get(ConnectionContext.QUERY_MEMORY_LIMIT);
        QueryMemoryExceedsStrategy aQueryMemoryExceedsStrategy = theOptions.get(ConnectionContext.QUERY_MM_EXCEEDS_STRATEGY);

        mQueryMetrics = new QueryMetrics(aQueryMemoryLimit, aQueryMemoryExceedsStrategy);
    }

    private ExecutionContext(final ConnectableConnection theConnection,
                             final Plan thePlan,
                             final ExecutionMonitor theExecutionMonitor,
                             final CachedActiveGraph theCachedActiveGraph,
                             final GraphFilter theFilter,
                             final GraphMapper theMapper,
                             final Options theOptions,
                             final MemoryContext theMemoryContext,
                             final MappingDictionary theMappings,
                             final ServiceRegistry theRegistry,
                             final Queue<String> theQueryNames) {
        // Wraps a plain plan as a plan-cache result so that both constructors share one
        // initialization path.
        this(theConnection,
             PlanReuseResult.of(thePlan),
             theExecutionMonitor,
             theCachedActiveGraph,
             theFilter,
             theMapper,
             theOptions,
             theMemoryContext,
             theMappings,
             theRegistry,
             theQueryNames);
    }

    public Plan getPlan() {
        return mCachedPlan.getOptimizedPlan();
    }

    /**
     * Returns false when the name is already on the stack, so a caller can detect a stored query
     * that would invoke itself. The first call creates the queue, and that new queue is local to
     * this context.
     */
    public boolean enterQuery(String theName) {
        if(mQueryNames == null) {
            mQueryNames = Queues.newArrayDeque();
            return mQueryNames.add(theName);
        }
        else {
            return mQueryNames.contains(theName) ? false : mQueryNames.add(theName);
        }
    }

    public Iterable<String> getQueryNames() {
        // A snapshot copy, so callers iterating it are unaffected by later enterQuery or
        // leaveQuery calls.
        return mQueryNames == null ? ImmutableList.of() : ImmutableList.copyOf(mQueryNames);
    }

    public void leaveQuery(String theName) {
        // Must pair with a successful enterQuery. The assertion fails when the name was never
        // entered or the queue was never created.
        boolean contained = mQueryNames != null && mQueryNames.remove(theName);
        assert contained : "Expected that this query runs in the context of the stored query " + theName;
    }

    public GraphFilter getGraphFilter() {
        return mGraphFilter;
    }

    public GraphMapper getGraphMapper() {
        return mGraphMapper;
    }

    public <T> T get(Option<T> theOption) {
        return mOptions.get(theOption);
    }

    public SolutionSequenceProvider getSolutionSequenceProvider() {
        // Managed sequences need both a memory context and the global switch. Otherwise solutions
        // are kept on the heap.
        boolean aUseMemoryManagement = mMemoryContext != null && MEMORY_MANAGEMENT;

        if (aUseMemoryManagement) {
            return SolutionSequenceProviders.managed(mMemoryContext);
        }

        return SolutionSequenceProviders.heap(true);
    }

    public QueryMetrics getQueryMetrics() {
        return mQueryMetrics;
    }

    /**
     * Returns a SolutionFactory optimized for the current execution context/solutions processed.
     * @return the solution factory
     */
    public SolutionFactory<?> getSolutionFactory() {
        return mSolutionFactory.get();
    }

    /**
     * Get the connection backing this execution context.
     * @return the connection backing this execution context.
     */
    public ConnectableConnection getConnection() {
        return mConnection;
    }

    /**
     * Get the execution monitor to inform about execution progress and such...
     * @return the execution monitor
     */
    public ExecutionMonitor getMonitor() {
        return mExecutionMonitor;
    }

    /**
     * Gets an IndexReader or creates a new one if existing reader was closed, it automatically inits the transaction on the
     * {@link #mIndexConnection} once...
     * @return a valid reader
     * @throws ExecutionException if the creation of the reader fails
     */
    public IndexReader getReader() {

        // A reader is reused until it is closed. After that, the next call opens a fresh one from
        // the same index connection.
        if (mReader == null || !mReader.isOpen()) {

            if (mIndexConnection != null) {

                try {
                    // mCloseTx records whether initTx reported false. That flag is what lets the
                    // rollback hook registered in the constructor act at close.
                    mCloseTx = !IndexUtils.initTx(mIndexConnection);

                    mReader = mIndexConnection.getReader();
                    // Each newly opened reader is added to the cleanup, so replaced readers are
                    // still released when the context closes.
                    mCleanup.register(mReader);
                }
                catch (IndexException ie) {
                    // The index failure is wrapped so callers deal only with execution exceptions.
                    throw new ExecutionException(ie);
                }
            }
        }

        return mReader;
    }

    public MappingDictionary getMappings() {
        // Without an explicit dictionary, this falls back to the reader's mappings. That can open
        // a reader and start a transaction as a side effect.
        return mMappings == null ? getReader().getMappings() : mMappings;
    }

    public boolean canPerformUpdate() {
        // Updates are allowed only on a transactional read-write connection. Any other connection
        // type makes this false.
        return mConnection instanceof TransactionalConnectableRWConnection;
    }

    public Options getOptions() {
        return mOptions;
    }

    public CachedActiveGraph getCachedActiveGraph() {
        return mCachedActiveGraph;
    }

    @Override
    public void close() throws OperatorException {
        try {
            // The monitor is told about the end first, then the registered resources are released.
            mExecutionMonitor.executionEnded();
            mCleanup.close();

            // Clearing the reader and flag after cleanup means a later getReader on this context
            // opens a new reader and re-evaluates the transaction state.
            mReader = null;
            mCloseTx = false;
        }
        catch (Exception e) {
            // OperatorException, unchecked exceptions and errors are rethrown unchanged. Any other
            // checked exception is wrapped in an OperatorException.
            Throwables.propagateIfPossible(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }

    /**
     * Translate the specified plan to an operator.
     * @param thePlan the plan
     * @return an operator to execute the plan
     */
    public Operator translate(final Plan thePlan)
    throws TranslateException {
        // Builds a fresh context for the given plan with copyFor, so the operator is not bound to
        // this context's own plan.
        return translate(PlanReuseResult.of(thePlan));
    }

    /**
     * Translate the current plan into an operator
     *
     * @return an operator to execute the plan in this execution context
     */
    public Operator translate()
    throws TranslateException {
        // Translates the plan this context was built with, keeping its plan-cache key.
        return translate(mCachedPlan);
    }

    private Operator translate(final PlanReuseResult theReusedPlan) throws TranslateException {
        Plan aPlan = theReusedPlan.getOptimizedPlan();

        // preallocate local memory blocks for the estimated number of sequences of the plan
        if (mMemoryContext != null) {
            // Sizes the local memory blocks from the plan's estimated number of solution sequences
            // before any operator asks for them.
            mMemoryContext.allocateLocalBlocks(MemoryTypeUsageStrategy.HEAP_NATIVE, PlanUtil.estimateNumberOfSequences(aPlan));
        }

        // The operator tree is bound to a copy of this context for the reused plan, not to this
        // context itself.
        Operator aExecutablePlan = ExecutablePlanFactory.Instance.translate(copyFor(theReusedPlan));

        if (LOGGER.isDebugEnabled()) {
            // Rendering the whole tree is skipped unless debug logging is on.
            LOGGER.debug("Operator tree: \n" + StringRenderer.toString(aExecutablePlan));
        }

        return aExecutablePlan;
    }

    public SolutionIterator<?> exec(final Plan thePlan)
    throws ExecutionException {
        // Plans run through this overload are always optimized first.
        return exec(thePlan, true);
    }

    /**
     * Execute the plan in the current execution context
     *
     * @param thePlan plan to execute
     * @param theOptimize whether to optimize the plan or not
     * @return solution iterator of execution result
     * @throws ExecutionException if execution fails
     */
    public SolutionIterator<?> exec(final Plan thePlan, final boolean theOptimize)
            throws ExecutionException {

        // Builds the executable with its own child context and runs it straight away.
        return executable(thePlan, theOptimize).execute();
    }

    public ExecutablePlan executable(Plan thePlan, final boolean theOptimize) throws ExecutionException {
        CachedActiveGraph aAGCache = mCachedActiveGraph;

        // The active-graph cache is reused only when the plan refers to the very same dataset
        // instance. An equal but distinct dataset gets a new cache.
        if (thePlan.getQueryDataset() != mCachedActiveGraph.getQueryDataset()) {
            aAGCache = CachedActiveGraph.of(thePlan.getQueryDataset());
        }

        if (theOptimize) {
            // The child context wraps the shared connection as uncloseable and passes the same
            // query-names queue instance. As a result, recursion tracking in the child is visible
            // to this context.
            return ExecutablePlanFactory.Instance.createOptimized(new ExecutionContext(new UncloseableConnectableConnection(mConnection),
                                                                                        thePlan,
                                                                                        mExecutionMonitor,
                                                                                        aAGCache,
                                                                                        mGraphFilter,
                                                                                        mGraphMapper,
                                                                                        mOptions,
                                                                                        mMemoryContext,
                                                                                        mMappings,
                                                                                        mServiceRegistry,
            mQueryNames));
        }

        // Same child context as the optimized branch, but the plan is used as given.
        return ExecutablePlanFactory.Instance.create(new ExecutionContext(new UncloseableConnectableConnection(mConnection),
                                                                           thePlan,
                                                                           mExecutionMonitor,
                                                                           aAGCache,
                                                                           mGraphFilter,
                                                                           mGraphMapper,
                                                                           mOptions,
                                                                           mMemoryContext,
                                                                           mMappings,
                                                                           mServiceRegistry,
                                                                           mQueryNames));
    }

    /**
     * Optimize and execute a plan in a child execution context
     * @param thePlan the plan to execute
     * @return the result solutions
     */
    public SolutionIterator<Solution> optimizeAndExecuteChild(final Plan thePlan) {
        // Always optimizes the plan, then runs it as a child execution.
        return executable(thePlan, true).executeChild();
    }

    public ExecutionContext copyFor(PlanReuseResult theReusedPlan) {
        Plan aNewPlan = theReusedPlan.getOptimizedPlan();
        CachedActiveGraph aCachedActiveGraph;
        QueryDataset aDataset = aNewPlan.getQueryDataset();

        // Same reference test as in executable: only the identical dataset instance keeps the
        // existing cache.
        aCachedActiveGraph = mCachedActiveGraph.getQueryDataset() == aDataset
                             ? mCachedActiveGraph
                             : CachedActiveGraph.of(aDataset);

        // Starts from all of this context's settings and replaces only the plan and the
        // active-graph cache. The copy gets a new cleanup and its own copied query-names queue.
        return toBuilder().planReuseResult(theReusedPlan)
                          .activeGraphCache(aCachedActiveGraph)
                          .build();
    }

    public ExecutionContext copyFor(Plan ePlan) {
        // Wraps a plain plan as a plan-cache result before copying.
        return copyFor(PlanReuseResult.of(ePlan));
    }

    public MemoryContext getMemoryContext() {
        return mMemoryContext;
    }

    /**
     * @return the service registry instance for service execution
     */
    public ServiceRegistry getServiceRegistry() {
        return mServiceRegistry;
    }

    public Builder toBuilder() {
        // Copies the options into a new builder, so changes made through the builder do not reach
        // this context. The query names are copied into a new queue by the builder.
        return builder(mConnection, mCachedPlan, mExecutionMonitor)
            .setAll(mOptions)
            .activeGraphCache(mCachedActiveGraph)
            .memoryContext(mMemoryContext)
            .mappings(mMappings)
            .graphFilter(mGraphFilter)
            .graphMapper(mGraphMapper)
            .serviceRegistry(mServiceRegistry)
            .queryNames(mQueryNames);
    }

    private SolutionFactory<?> createSolutionFactory(MappingDictionary theDictionary, Options theOptions) {
        // Without a dictionary the lazy factory cannot be used, so the lean one is returned and
        // the option is ignored.
        if (theDictionary == null) {
            return new LeanSolutionFactory(Collections.emptySet());
        }

        // With a dictionary, LAZY_SOLUTIONS selects between the lazy factory, which uses the
        // dictionary, and the lean factory, which does not.
        SolutionFactory<?> factory = theOptions.is(LAZY_SOLUTIONS)
                                   ? new LazySolutionFactory(theDictionary, Collections.emptySet())
                                   : new LeanSolutionFactory(Collections.emptySet());

        LOGGER.debug("Solution factory implementation: {}", factory.getClass().getSimpleName());

        return factory;
    }

    private SolutionFactory<?> createSolutionFactory(MappingDictionary theDictionary, PlanNode thePlanRoot, Options theOptions) {
        SolutionFactory<?> aFactory = createSolutionFactory(theDictionary, theOptions);
        // Searches the plan for a path node, since only such a node can require path propagation.
        Optional<PlanNode> aPathNode = PlanNodes.find(thePlanRoot, n -> n.getType() == PlanNodeType.Path);

        // The base factory is wrapped only when a path node is found and that node's terminals
        // need joins. Otherwise the base factory is used as is.
        if (aPathNode.isPresent() && JoinPathTerminals.areJoinsNecessary((PathPlanNode) aPathNode.get())) {
            return new PathPropagatingSolutionFactory(aFactory);
        }

        else {
            return aFactory;
        }
    }

    /**
     * Create a new execution context
     *
     * @param theConnection     the connection to use
     * @param thePlan           the plan to be optimized when/if the returned execution context is used
     * @return new execution context
     */
    public static ExecutionContext create(final ConnectableConnection theConnection, final Plan thePlan) {
        // Uses empty options; the other defaults come from the builder.
        return create(theConnection, thePlan, Options.empty());
    }

    /**
     * Create a new execution context
     *
     * @param theConnection the connection to use.
     * @param thePlan       the plan to be optimized when/if the returned execution context is used
     * @param theOptions    any options important to the connection
     * @return new execution context
     */
    public static ExecutionContext create(final ConnectableConnection theConnection, final Plan thePlan, final Options theOptions) {
        // Unlike a bare builder, this sets the active-graph cache from the plan's dataset and uses
        // the builder's no-op monitor.
        return builder(theConnection, thePlan)
            .setAll(theOptions)
            .activeGraphCache(CachedActiveGraph.of(thePlan.getQueryDataset()))
            .build();
    }

    /**
     * Create a new execution context builder.
     *
     * @param theReusedPlan plan with optional information on whether it was retrieved from plan cache or not.
     * @return new execution context builder.
     */
    public static Builder builder(final ConnectableConnection theConn, final PlanReuseResult theReusedPlan, ExecutionMonitor theMonitor) {
        return new Builder(theConn, theReusedPlan, theMonitor);
    }


    /**
     * Create a new execution context builder.
     *
     * @param thePlan the plan to execute
     * @return new execution context builder.
     */
    public static Builder builder(final ConnectableConnection theConn, final Plan thePlan) {
        // Uses a no-op monitor, which only supplies cancellation points.
        return builder(theConn, PlanReuseResult.of(thePlan), ExecutionMonitor.noop());
    }


    /**
     * Builder for execution contexts with options.
     */
    public static final class Builder {
        private final ConnectableConnection mConn;
        private PlanReuseResult mReusedPlan;
        private ExecutionMonitor mExecutionMonitor;
        /**
         * The builder keeps its own mutable copy of the options. The built context wraps it as
         * unmodifiable.
         */
        private final Options mOptions = Options.create();
        /**
         * Has no default. create() and copyFor set it, and executable and copyFor read its
         * dataset.
         */
        private CachedActiveGraph mCachedActiveGraph;
        private GraphFilter mGraphFilter = GraphFilters.allowAll();
        private GraphMapper mGraphMapper = GraphMapper.none();
        private MemoryContext mMemoryContext;
        private ServiceRegistry mServiceRegistry;
        private MappingDictionary mMappings;
        private Queue<String> mQueryNames;

        private Builder(final ConnectableConnection theConn,
                        final PlanReuseResult theReusedPlan,
                        final ExecutionMonitor theMonitor) {
            mConn = theConn;
            mReusedPlan = theReusedPlan;
            mExecutionMonitor = theMonitor;
        }

        /**
         * Same effect as plan(PlanReuseResult).
         */
        public Builder planReuseResult(PlanReuseResult theReusedPlan) {
            mReusedPlan = theReusedPlan;
            return this;
        }

        public Builder setAll(Options theOptions) {
            // Adds or overrides entries in the builder's copy without keeping a reference to the
            // argument.
            mOptions.setAll(theOptions);
            return this;
        }

        public <T> Builder set(Option<T> theOption, T theValue) {
            mOptions.set(theOption, theValue);
            return this;
        }

        public Builder monitor(ExecutionMonitor theExecutionMonitor) {
            mExecutionMonitor = theExecutionMonitor;
            return this;
        }

        public Builder graphFilter(GraphFilter theFilter) {
            mGraphFilter = theFilter;
            return this;
        }

        public Builder graphMapper(GraphMapper theMapper) {
            mGraphMapper = theMapper;
            return this;
        }

        public Builder plan(PlanReuseResult thePlanResult) {
            mReusedPlan = thePlanResult;
            return this;
        }

        public Builder activeGraphCache(CachedActiveGraph theCache) {
            mCachedActiveGraph = theCache;
            return this;
        }

        public Builder memoryContext(MemoryContext theMemoryContext) {
            mMemoryContext = theMemoryContext;
            return this;
        }

        public Builder serviceRegistry(ServiceRegistry theServiceRegistry) {
            mServiceRegistry = theServiceRegistry;
            return this;
        }

        public Builder mappings(MappingDictionary theMappings) {
            mMappings = theMappings;
            return this;
        }

        public Builder queryNames(Iterable<String> theNames) {
            // Copies the names into a new queue, so the built context does not share it with the
            // source. Null leaves the queue to be created on the first enterQuery.
            mQueryNames = theNames == null ? null : Queues.newArrayDeque(theNames);
            return this;
        }

        public ExecutionContext build() {
            // Each call creates a new context with its own cleanup and metrics. The builder can be
            // reused.
            return new ExecutionContext(mConn,
                                        mReusedPlan,
                                        mExecutionMonitor,
                                        mCachedActiveGraph,
                                        mGraphFilter,
                                        mGraphMapper,
                                        mOptions,
                                        mMemoryContext,
                                        mMappings,
                                        mServiceRegistry,
                                        mQueryNames);
        }

    }

    public CardinalityFeedbackNotifier getCardinalityNotifier() {
        // Lazily created, so the plan cache and statistics are only touched when cardinality
        // feedback is actually used.
        if (mCardinalityNotifier == null) {
            mCardinalityNotifier = createCardinalityFeedbackNotifier();
        }

        return mCardinalityNotifier;
    }

    public Supplier<CancellationPoint> getCancellationPointSupplier() {
        // Delegates to the BaseCancellable, which gets its cancellation points from the execution
        // monitor.
        return mCancellable.getCancellationPoint();
    }

    private CardinalityFeedbackNotifier createCardinalityFeedbackNotifier() {
        CardinalityFeedbackNotifier aNotifer = new CardinalityFeedbackNotifier();

        // Feedback is only wired when the cardinality cache has a positive capacity. Otherwise the
        // notifier has no listener and reported cardinalities are dropped.
        if (mOptions.get(SelectivityStatisticsOptions.CARDINALITY_CACHE_CAPACITY) > 0) {
            assert(mCachedPlan.getOptimizedPlan() != null);

            // The plan cache, key, dataset and estimation cache are captured once here. Later
            // notifications use these objects even if the reader is replaced afterwards.
            PlanCache aPlanCache = getReader().getPlanCache();
            PlanCacheKey aPlanCacheKey = mCachedPlan.getPlanCacheKey();

            QueryDataset aDataset = mCachedPlan.getOptimizedPlan().getQueryDataset();
            UpdateableEstimationCache<EstimationKeys.KeyWithDataset> aCardinalityCache = getReader().getStatistics().getEstimationCache();

            // feed the actual cardinalities back into the estimation cache
            aNotifer.register((thePattern, theCardinality) -> {
                // remove this exact plan from the plan cache
                if (aPlanCacheKey != null) {
                    // Evicts the cached plan, since it was optimized with estimates that the
                    // observed cardinality now supersedes.
                    aPlanCache.remove(aPlanCacheKey);
                }
                // Stores the observed count as a verified cardinality, keyed by both the pattern
                // and the plan's dataset so that estimates for other datasets are kept.
                aCardinalityCache.update(EstimationKeys.withDataset(thePattern, aDataset), Cardinality.verified(theCardinality));
            });
        }
        return aNotifer;
    }


    @Override
    public void cancel(String theCause) {
        // Cancellation state lives in the BaseCancellable, so every cancellation point it supplies
        // reflects this call.
        mCancellable.cancel(theCause);
    }

    @Override
    public boolean isCanceled() {
        return mCancellable.isCanceled();
    }

    @Override
    public String getCancellationCause() {
        return mCancellable.getCancellationCause();
    }

}
