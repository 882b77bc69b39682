package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.db.UncloseableConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.EstimationKeys;
import com.selrobex.drasator.index.statistics.SelectivityStatisticsOptions;
import com.selrobex.drasator.index.statistics.UpdateableEstimationCache;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.PlanCacheKey;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.CardinalityFeedbackNotifier;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProvider;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProviders;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.google.common.base.Throwables;

import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data structure containing the execution state necessary to instantiate a
 * runnable {@link Operator} that can be executed to evaluate a {@link Plan}.
 * <p>
 * Provides convenience methods for translating a logical plan, {@link Plan}
 * into an operator tree and executing it.
 * </p>
 * <p>
 * This class makes use of the builder pattern to simplify constructor argument
 * handling as well as provide a simpler API where the defaults suffice for many
 * configuration options.  See {@link ExecutionContext#builder(ConnectableConnection, Plan)}.
 * </p>
 */
public final class ExecutionContext implements AutoCloseable {

   private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionContext.class);

   /**
    * Below this many named graphs, a scan reads each graph's range of a context-first index and unions them,
    * instead of filtering a full scan by context.
    */
   public static final int NARY_GRAPH_UNION_THRESHOLD = 10;

   /**
    * Both system properties are read once at class load and default to true; changing them later
    * has no effect.
    */
   private static final boolean USE_LEAN_SOLUTIONS = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.eval.solutions.compact", true);

   private static final boolean MEMORY_MANAGEMENT = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.eval.memory.management", true);

   private final ConnectableConnection mConnection;

   private final IndexConnection mIndexConnection;

   /**
    * Set from the negated result of IndexUtils.initTx each time getReader opens a reader. When
    * true, close() rolls back a transaction that is still open. It stays false when there is no
    * index connection, so close() never touches a null mIndexConnection.
    */
   private boolean mCloseTx;

   private final PlanReuseResult mCachedPlan;

   /**
    * Opened lazily by getReader and reopened if found closed; close() resets it to null.
    */
   private IndexReader mReader;

   private final ExecutionMonitor mExecutionMonitor;

   private final SolutionFactory<?> mSolutionFactory;

   // may be null if no memory context provided
   private final MemoryContext mMemoryContext;

   private final Options mOptions;

   private final CachedActiveGraph mCachedActiveGraph;

   private final GraphFilter mGraphFilter;

   private final ServiceRegistry mServiceRegistry;
   /**
    * Created on first use by getCardinalityNotifier. Copies and nested contexts do not share it.
    */
   private CardinalityFeedbackNotifier mCardinalityNotifier;

   /**
    * Applied by the translator to the operator of each plan node (the query profiler wraps them); null for none.
    */
   private final BiFunction<PlanNode, Operator, Operator> mOperatorWrapper;

   private ExecutionContext(final ConnectableConnection theConnection,
                            final PlanReuseResult thePlan,
                            final SolutionFactory<?> theSolutionFactory,
                            final ExecutionMonitor theExecutionMonitor,
                            final CachedActiveGraph theCachedActiveGraph,
                            final GraphFilter theFilter,
                            final Options theOptions,
                            final MemoryContext theMemoryContext,
                            final ServiceRegistry theRegistry,
                            final BiFunction<PlanNode, Operator, Operator> theOperatorWrapper) {
      mConnection = theConnection;
      mSolutionFactory = theSolutionFactory;
      // A null monitor becomes the silent one, so getMonitor never returns null.
      mExecutionMonitor = theExecutionMonitor == null ? SilentExecutionMonitor.Instance : theExecutionMonitor;
      // getOptions hands out this unmodifiable wrapper.
      mOptions = Options.unmodifiable(theOptions);
      // A non-null connection must be viewable as IndexConnection, otherwise
      // IllegalArgumentException. With a null connection, getReader never opens a reader and
      // returns null.
      mIndexConnection = theConnection != null ?
                         theConnection.as(IndexConnection.class)
                                      .orElseThrow(IllegalArgumentException::new) :
                         null;
      mCachedActiveGraph = theCachedActiveGraph;
      mCachedPlan = thePlan;
      mGraphFilter = theFilter;
      mMemoryContext = theMemoryContext;
      mServiceRegistry = theRegistry;
      mOperatorWrapper = theOperatorWrapper;
   }

   private ExecutionContext(final ConnectableConnection theConnection,
                            final Plan thePlan,
                            final SolutionFactory<?> theSolutionFactory,
                            final ExecutionMonitor theExecutionMonitor,
                            final CachedActiveGraph theCachedActiveGraph,
                            final GraphFilter theFilter,
                            final Options theOptions,
                            final MemoryContext theMemoryContext,
                            final ServiceRegistry theRegistry,
                            final BiFunction<PlanNode, Operator, Operator> theOperatorWrapper) {
      this(theConnection, PlanReuseResult.of(thePlan), theSolutionFactory, theExecutionMonitor,
           theCachedActiveGraph, theFilter, theOptions, theMemoryContext, theRegistry, theOperatorWrapper);
   }

   /**
    * Return the canonical Plan.  If a cached plan was used, returns the optimized
    * plan from the cache.
    *
    * @return the optimized Plan if cached, the canonical otherwise.
    */
   public Plan getPlan() {
      return mCachedPlan.getOptimizedPlan();
   }

   /**
    * Return the {@link GraphFilter} for the context.  The builder defaults to
    * {@link GraphFilters#allowAll()}.
    *
    * @return the graph filter
    */
   public GraphFilter getGraphFilter() {
      return mGraphFilter;
   }

   /**
    * Obtain an unchecked configuration value for the provided Option.
    *
    * @param theOption the Option
    * @param <T>       the expected type of the parameter
    * @return the value currently set with the provided Option
    */
   public <T> T get(final Option<T> theOption) {
      return mOptions.get(theOption);
   }

   /**
    * Return a factory capable of creating instances of {@link SolutionSequence}.
    *
    * @return a {@link SolutionSequence} factory
    */
   public SolutionSequenceProvider getSolutionSequenceProvider() {
      // Managed sequences need both a memory context and the memory management property; lacking
      // either, heap sequences are used.
      final boolean aUseMemoryManagement = mMemoryContext != null && MEMORY_MANAGEMENT;

      if (aUseMemoryManagement) {
         return SolutionSequenceProviders.managed(mMemoryContext);
      } else {
         return SolutionSequenceProviders.heap(true);
      }
   }

   /**
    * Return a factory capable of creating instances of {@link Solution}.
    *
    * @return a {@link Solution} factory
    */
   public SolutionFactory<?> getSolutionFactory() {
      return mSolutionFactory;
   }

   /**
    * Return the {@link ConnectableConnection} where the {@link Plan} associated
    * with this context is to be evaluated against.
    *
    * @return the connection
    */
   public ConnectableConnection getConnection() {
      return mConnection;
   }

   /**
    * Obtain a reference to the {@link ExecutionMonitor} to be notified during
    * plan evaluation.
    *
    * @return the monitor
    */
   public ExecutionMonitor getMonitor() {
      return mExecutionMonitor;
   }

   /**
    * Return a read-only view of the index where the execution is to be
    * evaluated.  The returned reader comes from {@link IndexConnection#getReader()}.
    *
    * @return the index reader for evaluating against the index.
    */
   public IndexReader getReader() {
      // Opens a reader when none exists or the last one was closed. Each reopen runs initTx again
      // and overwrites mCloseTx.
      if ((mReader == null || !mReader.isOpen()) && mIndexConnection != null) {
         try {
            mCloseTx = !IndexUtils.initTx(mIndexConnection);
            mReader = mIndexConnection.getReader();
         } catch (final IndexException ie) {
            // getReader declares no checked exception, so index failures surface as an
            // ExecutionException.
            throw new ExecutionException(ie);
         }
      }
      return mReader;
   }

   public MappingDictionary getMappings() {
      return getReader().getMappings();
   }

   /**
    * Returns <code>true</code> if the Connection associated with this
    * Context directly supports updates.
    *
    * @return flag indicating whether this Context supports updates.
    */
   public boolean canPerformUpdate() {
      return mConnection instanceof TransactionalConnectableConnection;
   }

   /**
    * Return an unmodifiable view of the Option configuration parameters.
    *
    * @return the Options used for Plan execution
    */
   public Options getOptions() {
      return mOptions;
   }

   public CachedActiveGraph getCachedActiveGraph() {
      return mCachedActiveGraph;
   }

   @Override
   public void close() throws OperatorException {
      try {
         // The reader is closed before any rollback. Nulling it makes the next getReader open a
         // fresh one. Resetting mCloseTx stops a second close() from rolling back again.
         AutoCloser.close(mReader);
         mReader = null;
         if (mCloseTx && mIndexConnection.isInTransaction()) {
            mIndexConnection.rollback();
         }
         mCloseTx = false;
      }
      catch (final Exception e) {
         // OperatorException passes through unchanged; anything else is wrapped in one.
         Throwables.propagateIfInstanceOf(e, OperatorException.class);
         throw new OperatorException(e);
      }
   }

   /**
    * <p>
    * Translate the provided logical plan using this context, returning the new
    * executable {@link Operator}.
    * </p>
    * <p>
    * Note: the returned operator is a simple translation of the provided plan
    * and hence is not optimized.  If optimization is required, use {@link
    * #executable(Plan, boolean)}.
    * </p>
    *
    * @param thePlan the plan to translate
    * @return the runnable operator
    * @throws TranslateException an error occurs while attempting to translate the plan
    */
   public Operator translate(final Plan thePlan) throws TranslateException {
      return translate(PlanReuseResult.of(thePlan));
   }

   /**
    * <p>
    * Translate the plan associated with this context using this context, returning the new
    * executable {@link Operator}.
    * </p>
    * <p>
    * Note: the returned operator is a simple translation of the provided plan
    * and hence is not optimized.  If optimization is required, use {@link
    * #executable(Plan, boolean)}.
    * </p>
    *
    * @return the runnable operator
    * @throws TranslateException an error occurs while attempting to translate the plan
    */
   public Operator translate() throws TranslateException {
      return translate(mCachedPlan);
   }

   private Operator translate(final PlanReuseResult theReusedPlan) throws TranslateException {
      final Plan aPlan = theReusedPlan.getOptimizedPlan();

      // Blocks are allocated before translation, sized by the estimated number of sequences in the
      // plan.
      if (mMemoryContext != null) {
         // allocate local blocks up front for the estimated number of sequences in the plan
         mMemoryContext.allocateLocalBlocks(MemoryTypeUsageStrategy.HEAP_NATIVE,
                                            PlanUtil.estimateNumberOfSequences(aPlan));
      }

      // The dataset test uses reference identity. The existing cache is reused only for the very
      // same QueryDataset instance; an equal but distinct one gets a new cache.
      final CachedActiveGraph aCachedActiveGraph = aPlan.getQueryDataset() == mCachedActiveGraph.getQueryDataset() ?
                                                   mCachedActiveGraph :
                                                   CachedActiveGraph.of(aPlan.getQueryDataset());

      // Operators are built against a new context bound to theReusedPlan, so their getPlan sees
      // that plan. The new context opens its own reader and transaction state; this one's reader
      // is not passed on.
      final Operator aExecutablePlan = ExecutablePlanFactory.Instance.translate(new ExecutionContext(mConnection,
                                                                                                     theReusedPlan,
                                                                                                     mSolutionFactory,
                                                                                                     mExecutionMonitor,
                                                                                                     aCachedActiveGraph,
                                                                                                     mGraphFilter,
                                                                                                     mOptions,
                                                                                                     mMemoryContext,
                                                                                                     mServiceRegistry,
                                  mOperatorWrapper));

      // The operator tree is rendered only when debug logging is on, avoiding the string work
      // otherwise.
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("Operator tree: \n" + StringRenderer.toString(aExecutablePlan));
      }
      return aExecutablePlan;
   }

   /**
    * Basically {@link #exec(Plan, boolean)} with {@code theOptimize} set to
    * {@code true}.  Instead of returning an {@link ExecutablePlan}, we return
    * an already executed {@link SolutionIterator}.
    *
    * @param thePlan the plan to execute
    * @return the {@link SolutionIterator}
    * @throws ExecutionException if an error occurs during execution
    */
   public SolutionIterator<?> exec(final Plan thePlan) throws ExecutionException {
      return exec(thePlan, true);
   }

   /**
    * Given a Plan, return a {@link SolutionIterator} that is already executed.
    *
    * @param thePlan     the plan to execute
    * @param theOptimize flag indicating if the provided plan should be optimized or
    *                    not
    * @return the {@link SolutionIterator}
    * @throws ExecutionException if an error occurs during execution
    */
   public SolutionIterator<?> exec(final Plan thePlan, final boolean theOptimize) throws ExecutionException {
      return executable(thePlan, theOptimize).execute();
   }

   /**
    * @param thePlan     the plan to execute
    * @param theOptimize flag indicating if the provided plan should be optimized or
    *                    not
    * @return the {@link ExecutablePlan}
    * @throws ExecutionException if an error occurs during execution
    */
   public ExecutablePlan executable(final Plan thePlan, final boolean theOptimize) throws ExecutionException {
      // Same rule as in translate: reuse the cache only for the identical dataset instance.
      CachedActiveGraph aAGCache = mCachedActiveGraph;
      if (thePlan.getQueryDataset() != mCachedActiveGraph.getQueryDataset()) {
         aAGCache = CachedActiveGraph.of(thePlan.getQueryDataset());
      }

      if (theOptimize) {
         // The nested context holds an UncloseableConnectableConnection wrapper, not mConnection
         // itself. Both branches differ only in the factory method.
         return ExecutablePlanFactory.Instance.createOptimized(new ExecutionContext(new UncloseableConnectableConnection(mConnection),
                                                                                    thePlan,
                                                                                    mSolutionFactory,
                                                                                    mExecutionMonitor,
                                                                                    aAGCache,
                                                                                    mGraphFilter,
                                                                                    mOptions,
                                                                                    mMemoryContext,
                                                                                    mServiceRegistry,
                                  mOperatorWrapper));
      } else {
         return ExecutablePlanFactory.Instance.create(new ExecutionContext(new UncloseableConnectableConnection(mConnection),
                                                                           thePlan,
                                                                           mSolutionFactory,
                                                                           mExecutionMonitor,
                                                                           aAGCache,
                                                                           mGraphFilter,
                                                                           mOptions,
                                                                           mMemoryContext,
                                                                           mServiceRegistry,
                                  mOperatorWrapper));
      }
   }

   /**
    * Returns a new {@link ExecutionContext} instance based on the configuration
    * of this and a new {@link PlanReuseResult}.
    *
    * @param theReusedPlan the new plan
    * @return the new plan context
    */
   public ExecutionContext copyFor(final PlanReuseResult theReusedPlan) {
      // Shares connection, factory, monitor, filter, options, memory context and active graph
      // cache. The reader and cardinality notifier are not copied.
      return new ExecutionContext(mConnection,
                                  theReusedPlan,
                                  mSolutionFactory,
                                  mExecutionMonitor,
                                  mCachedActiveGraph,
                                  mGraphFilter,
                                  mOptions,
                                  mMemoryContext,
                                  mServiceRegistry,
                                  mOperatorWrapper);
   }

   /**
    * Returns a new {@link ExecutionContext} instance based on the configuration
    * of this and a new {@link Plan}.
    *
    * @param thePlan the new plan
    * @return the new plan context
    */
   public ExecutionContext copyFor(final Plan thePlan) {
      return copyFor(PlanReuseResult.of(thePlan));
   }

   /**
    * Returns the memory context associated with the query execution, or null
    * if not provided.
    *
    * @return the memory context
    */
   public MemoryContext getMemoryContext() {
      return mMemoryContext;
   }

   public ServiceRegistry getServiceRegistry() {
      return mServiceRegistry;
   }

   /**
    * A cancellation point of this execution, given by its monitor (one that never fires if the monitor cannot cancel).
    */
   public CancellationPoint getCancellationPoint() {
      return mExecutionMonitor.getCancellationPointSupplier().get();
   }

   /**
    * The operator to run for a translated plan node: the node's own operator, or what the context's operator
    * wrapper (e.g. the query profiler) makes of it.
    */
   public Operator wrapOperator(final PlanNode theNode, final Operator theOperator) {
      return mOperatorWrapper == null || theOperator == null ? theOperator : mOperatorWrapper.apply(theNode, theOperator);
   }

   /**
    * Default monitor that ignores every event.
    */
   private enum SilentExecutionMonitor implements ExecutionMonitor {
      Instance;

      @Override
      public void executionStarted(final Operator theOperator) {
         // NOOP
      }

      @Override
      public void executionEnded(final Operator theOperator) {
         // NOOP
      }
   }

   public Builder toBuilder() {
      return builder(mConnection, mCachedPlan, mSolutionFactory)
         .monitor(mExecutionMonitor)
         .setAll(mOptions)
         .activeGraphCache(mCachedActiveGraph)
         .graphFilter(mGraphFilter)
         .memoryContext(mMemoryContext)
         .serviceRegistry(mServiceRegistry)
         .operatorWrapper(mOperatorWrapper);
   }

   /**
    * One slot per variable id from 0 to theMaxVarId; for example, a max id of 4 gives 5 slots.
    */
   private static SolutionFactory<?> createSolutionFactory(int theMaxVarId) {
      final SolutionFactory<?> aFactory;
      if (USE_LEAN_SOLUTIONS) {
         aFactory = new LeanSolutionFactory()
            .size(theMaxVarId + 1);
      } else {
         aFactory = new ArraySolutionFactory()
            .size(theMaxVarId + 1);
      }

      if (LOGGER.isTraceEnabled()) {
         LOGGER.trace("Created solution factory: {}", aFactory.getClass().getSimpleName());
      }
      return aFactory;
   }

   public static ExecutionContext create(final ConnectableConnection theConnection,
                                         final Plan thePlan) {
      return create(theConnection, thePlan, Options.empty());
   }

   public static ExecutionContext create(final ConnectableConnection theConnection,
                                         final Plan thePlan,
                                         final Options theOptions) {
      return builder(theConnection, thePlan)
         .setAll(theOptions)
         .activeGraphCache(CachedActiveGraph.of(thePlan.getQueryDataset()))
         .build();
   }

   public static Builder builder(final ConnectableConnection theConn,
                                 final Plan thePlan,
                                 final SolutionFactory<?> theSolutionFactory) {
      return builder(theConn, PlanReuseResult.of(thePlan), theSolutionFactory);
   }

   public static Builder builder(final ConnectableConnection theConn,
                                 final PlanReuseResult theReusedPlan,
                                 final SolutionFactory<?> theSolutionFactory) {
      return new Builder(theConn, theReusedPlan, theSolutionFactory);
   }

   public static Builder builder(final ConnectableConnection theConn,
                                 final Plan thePlan) {
      return builder(theConn, PlanReuseResult.of(thePlan));
   }

   /**
    * The solution factory is sized from the optimized plan's variable info.
    */
   public static Builder builder(final ConnectableConnection theConn,
                                 final PlanReuseResult theReusedPlan) {
      return builder(theConn,
                     theReusedPlan,
                     createSolutionFactory(theReusedPlan.getOptimizedPlan()
                                                        .getVarInfo()
                                                        .getMaxVarId()));
   }

   /**
    * Gets a notifier that can notify the cardinality cache each time a result comes back.
    */
   public CardinalityFeedbackNotifier getCardinalityNotifier() {
      if (mCardinalityNotifier == null) {
         mCardinalityNotifier = createCardinalityFeedbackNotifier();
      }
      return mCardinalityNotifier;
   }

   private CardinalityFeedbackNotifier createCardinalityFeedbackNotifier() {
      final CardinalityFeedbackNotifier aNotifer = new CardinalityFeedbackNotifier();

      // Listeners are registered only when the cardinality cache capacity is positive. Otherwise
      // the notifier has no listeners and feedback is dropped.
      if (mOptions.get(SelectivityStatisticsOptions.CARDINALITY_CACHE_CAPACITY) > 0) {
         assert mCachedPlan.getOptimizedPlan() != null;

         // getReader may open a reader and start a transaction here.
         final PlanCache aPlanCache = getReader().getPlanCache();
         final PlanCacheKey aPlanCacheKey = mCachedPlan.getPlanCacheKey();
         final QueryDataset aDataset = mCachedPlan.getOptimizedPlan().getQueryDataset();
         final UpdateableEstimationCache<EstimationKeys.KeyWithDataset> aCardinalityCache = getReader().getStatistics().getEstimationCache();

         // Each observed cardinality removes this plan's entry from the plan cache, when it has a
         // key. It also stores the count as verified, keyed by pattern plus dataset. The cache,
         // key and dataset are captured once when the notifier is created.
         aNotifer.register((thePattern, theCardinality) -> {
            if (aPlanCacheKey != null) {
               aPlanCache.remove(aPlanCacheKey);
            }
            aCardinalityCache.update(EstimationKeys.withDataset(thePattern, aDataset), Cardinality.verified(theCardinality));
         });
      }
      return aNotifer;
   }

   /**
    * The defaults are a silent monitor, empty options and an allow-all graph filter. The active
    * graph cache has no default; translate and executable dereference it, so it must be set before
    * build.
    */
   public static final class Builder {

      private final ConnectableConnection mConn;

      private final SolutionFactory<?> mSolutionFactory;

      private final PlanReuseResult mReusedPlan;

      private ExecutionMonitor mExecutionMonitor = SilentExecutionMonitor.Instance;

      /**
       * Each builder owns its own Options; setAll and set merge into it.
       */
      private Options mOptions = Options.create();

      private CachedActiveGraph mCachedActiveGraph;

      private GraphFilter mGraphFilter = GraphFilters.allowAll();

      private MemoryContext mMemoryContext;

      private ServiceRegistry mServiceRegistry;

      private BiFunction<PlanNode, Operator, Operator> mOperatorWrapper;

      public Builder(final ConnectableConnection theConn,
                     final PlanReuseResult theReusedPlan,
                     final SolutionFactory<?> theSolutionFactory) {
         mConn = theConn;
         mReusedPlan = theReusedPlan;
         mSolutionFactory = theSolutionFactory;
      }

      public Builder setAll(final Options theOptions) {
         mOptions.setAll(theOptions);
         return this;
      }

      public <T> Builder set(final Option<T> theOption, final T theValue) {
         mOptions.set(theOption, theValue);
         return this;
      }

      public Builder monitor(final ExecutionMonitor theExecutionMonitor) {
         mExecutionMonitor = theExecutionMonitor;
         return this;
      }

      public Builder graphFilter(final GraphFilter theFilter) {
         mGraphFilter = theFilter;
         return this;
      }

      public Builder activeGraphCache(final CachedActiveGraph theCache) {
         mCachedActiveGraph = theCache;
         return this;
      }

      public Builder memoryContext(final MemoryContext theMemoryContext) {
         mMemoryContext = theMemoryContext;
         return this;
      }

      public Builder serviceRegistry(final ServiceRegistry theServiceRegistry) {
         mServiceRegistry = theServiceRegistry;
         return this;
      }

      public Builder operatorWrapper(final BiFunction<PlanNode, Operator, Operator> theOperatorWrapper) {
         mOperatorWrapper = theOperatorWrapper;
         return this;
      }

      public ExecutionContext build() {
         return new ExecutionContext(mConn,
                                     mReusedPlan,
                                     mSolutionFactory,
                                     mExecutionMonitor,
                                     mCachedActiveGraph,
                                     mGraphFilter,
                                     mOptions,
                                     mMemoryContext,
                                     mServiceRegistry,
                                  mOperatorWrapper);
      }
   }
}
