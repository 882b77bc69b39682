/*
 * Base index that holds the options, dictionary, statistics, plan cache and the set of open
 * connections. Statistics recomputation is guarded by mStatisticsUpdating so that only one runs at
 * a time, either blocking on the caller's thread or in the background through the subclass's
 * callback-based computeStatistics. Finished statistics are acquired and published in the volatile
 * mStats, and the previous ones are released. STATS_UPDATE_COUNT is then reduced by the updates
 * counted when the run began, and the plan cache is cleared. close marks the index closed, waits
 * for background statistics, cancels optimization and closes tracked connections, then closes the
 * metadata writer, statistics and dictionary around internalClose.
 */
package com.selrobex.drasator.index;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.io.IndexMetadataWriter;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.StatisticsUpdateEvent;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.SimplePlanCache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Abstract implementation of an index; this implementation contains some common logic and behavior.</p>
 */
public abstract class AbstractIndex implements Index {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndex.class);

    /**
     * Current statistics
     */
    protected volatile SelectivityStatistics mStats = null;

    /**
     * The string dictionary
     */
    protected final MappingDictionary mDict;

    /**
     * Metadata stored with this index
     */
    private final IndexMetadata mMetadata;

    /**
     * Options for this index
     */
    protected final Metadata mOptions;

    /**
     * Read-only view of the metadata
     */
    private final Metadata mReadOnlyOptions;

    /**
     * Cancellation flag for statistics
     */
    private final AtomicBoolean mCancelStatistics  = new AtomicBoolean(false);

    /**
     * Whether statistics are currently being updated
     */
    private final AtomicBoolean mStatisticsUpdating = new AtomicBoolean(false);

    /**
     * Future for the asynchronous statistics updating task
     */
    protected CompletableFuture<SelectivityStatistics> mAsyncStatsUpdateTask = CompletableFuture.completedFuture(SelectivityStatistics.empty());

    /**
     * The future for the ongoing optimization.
     */
    private FutureTask<Void> optimizeTask = new FutureTask<>(() -> null);

    /**
     * A set of open connections
     */
    protected final Queue<IndexConnection> mOpenConnections;

    /**
     * Has this index been closed
     */
    private volatile boolean isClosed = false;

    /**
     * Plan cache
     */
    private final PlanCache mPlanCache;

    /**
     * Current limit of the index.
     */
    protected final IndexLimit mLimit;

    /**
     * Most recently used index metadata writer.
     */
    private IndexMetadataWriter mMetadataWriter;

    /**
     * Listeners to capture changes for NG operations. See {@link NGChangeListener}
     */
    private final NGChangeListeners mNGChangeListeners;

    /**
     * Create an index with the provided metadata.
     *
     * @param theMetadata   the index metadata
     * @param theDict       the dictionary
     */
    protected AbstractIndex(final IndexMetadata theMetadata, final MappingDictionary theDict, final MetricRegistry theMetricsRegistry, final long indexSize) {
        mMetadata = theMetadata;
        mOptions = mMetadata.getOptions();
        mReadOnlyOptions = mOptions.immutable();
        // The size is stored before the filter below runs, so it survives only if SIZE is an index
        // property.
        mOptions.set(IndexOptions.SIZE, indexSize);
        mOpenConnections = Queues.newConcurrentLinkedQueue();
        mDict = theDict;
        // NAME and the limit are read before the filter at the end of the constructor strips every
        // option that is not an index property, so they are available even if the filter would
        // remove them.
        mPlanCache = new SimplePlanCache(mOptions.get(DatabaseOptions.NAME), theMetricsRegistry );
        mLimit = mOptions.get(IndexLimit.KEY);
        mNGChangeListeners = new NGChangeListeners();

        // The check runs after the fields are assigned; a missing IndexLimit.KEY makes
        // construction fail with a NullPointerException.
        Preconditions.checkNotNull(mLimit, "Index limit cannot be null");

        // keep only the index options in the metadata
        Iterables.removeIf(mOptions, input -> !((MetaProperty<?>) input).isIndex());

        // Paired with markReleased in close.
        Disposables.markCreated(this);
    }

    @VisibleForTesting
    public int numOpenConnections() {
        return mOpenConnections.size();
    }

    @Override
    public Metadata getOptions() {
        return mReadOnlyOptions;
    }

    @Override
    public void updateMetadata(final Metadata theMetadata) throws IndexException {
        assertOpen();

        // Metadata is written to disk only when at least one property is not temporary; for an
        // empty argument Iterables.all returns true, so nothing is written.
        final boolean aPersist = !Iterables.all(theMetadata, input -> ((MetaProperty<?>) input).isTemporary());

        // persistMetadata writes while holding the same lock, so a write never sees a partly
        // applied setAll.
        synchronized (mOptions) {
            mOptions.setAll(theMetadata);

            if (aPersist) {
                persistMetadata();
            }
        }
    }

    /**
     * Return whether or not statistics are currently being updated
     */
    @VisibleForTesting
    public boolean isStatisticsUpdating() {
        return mStatisticsUpdating.get();
    }

    /**
     * Called at the end of a transaction to decide whether or not statistics should be updated and how it should be updated;
     * statistics will be updated if:
     *
     * - {@link IndexOptions#AUTO_STATS_UPDATE} is true
     * - statistics aren't currently being updated
     * - The index size is at least {@link IndexOptions#STATS_UPDATE_DB_MIN_SIZE}
     * - The ratio of statements updated since the last rebuild is >= {@link IndexOptions#STATS_UPDATE_RATIO}
     *
     * @param theNewSize            the size of the index
     * @param aStatsUpdateCount     the number of updates since the last update
     */
    protected boolean updateStatisticsIfNecessary(final long theNewSize, final long aStatsUpdateCount) {
        // Any failed precondition returns false without touching the cancel flag or starting work.
        if (isClosed || !mOptions.is(IndexOptions.AUTO_STATS_UPDATE) || mStatisticsUpdating.get() ||
            theNewSize < mOptions.get(IndexOptions.STATS_UPDATE_DB_MIN_SIZE)) {

            return false;
        }

        final double aAutoUpdateRatio = mOptions.get(IndexOptions.STATS_UPDATE_RATIO);
        final double aBlockingUpdateRatio = mOptions.get(IndexOptions.STATS_UPDATE_BLOCKING_RATIO);

        // Ratio of updates to the rest of the index: size 1000 with 200 updates gives 200/800 =
        // 0.25; size 100 with 150 updates gives 150/50 = 3 through Math.abs. When the two are
        // equal the divisor is zero, giving Infinity, or NaN when both are zero, and NaN fails
        // every comparison below.
        final double aCurrUpdateRatio = (double) aStatsUpdateCount / Math.abs(theNewSize - aStatsUpdateCount);

        // The blocking threshold is tested first, so it wins when both thresholds are met; a value
        // of 0 or less turns it off. Only this path returns true, and the background path returns
        // false even when it starts a run.
        if (aBlockingUpdateRatio > 0 && aCurrUpdateRatio >= aBlockingUpdateRatio) {
            // A cancellation left over from an earlier request is cleared so that it cannot abort
            // this run.
            mCancelStatistics.set(false);
            updateStatisticsSync(mCancelStatistics::get);
            return true;
        }
        else if (aCurrUpdateRatio >= aAutoUpdateRatio) {
            LOGGER.debug("Background statistics computation starting (Estimated database size: {} Triples updated since last computation: {})",
                         Numbers.readable(theNewSize), Numbers.readable(aStatsUpdateCount));
            updateStatisticsAsync();
        }
        return false;
    }

    /**
     * Force re-calculation of the statistics; by default this is a synchronous operation.
     */
    public SelectivityStatistics updateStatisticsSync(BooleanSupplier theCancel) {
        // compareAndSet lets only one computation claim the flag. When the index is closed or
        // another run holds the flag, the current statistics, possibly null, are returned
        // unchanged.
        if (isClosed() || !mStatisticsUpdating.compareAndSet(false, true)) {
            return mStats;
        }

        // The connection comes from newIndexConnection rather than openConnection, so it is not
        // tracked in mOpenConnections. Any failure is logged and swallowed, and the finally block
        // always frees the flag.
        try (IndexConnection conn = newIndexConnection()) {
            updateStatisticsSyncAndThrow(conn, theCancel);
        } catch(Throwable theE) {
            LOGGER.warn("Error computing statistics", theE);
        } finally {
            mStatisticsUpdating.set(false);
        }

        return mStats;
    }

    public SelectivityStatistics updateStatisticsSyncAndThrow(IndexConnection conn, BooleanSupplier theCancel) throws Exception {
        // The count is read before computing so that onStatisticsFinish subtracts only the updates
        // seen at the start: 500 at the start and 620 at the end leave 120 stored.
        final long aStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);

        final SelectivityStatistics aOldStatistics = mStats;

        LOGGER.debug("Synchronous statistics re-computation for {}", getName());

        // Blocks on the future from the two-argument computeStatistics. The result is acquired
        // before it replaces mStats, so a failure leaves the old statistics in place.
        final SelectivityStatistics aStatistics = computeStatistics(conn, theCancel).get();
        aStatistics.acquire();

        mStats = aStatistics;

        onStatisticsFinish(mStats, aOldStatistics, aStatsUpdates);

        return mStats;
    }

    /**
     * Force re-calculation of the statistics, this is run asynchronously
     */
    public void updateStatisticsAsync() {
        if (isClosed() || !mStatisticsUpdating.compareAndSet(false, true)) {
            return;
        }

        try {
            final long aStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);

            LOGGER.debug("Asynchronous statistics re-computation for {}", getName());

            final SelectivityStatistics aOldStatistics = mStats;

            CompletableFuture<SelectivityStatistics> aStatisticsFuture  = new CompletableFuture<>();

            // The stored future is derived from the completion future and frees the flag when that
            // future completes either way; cancelStatisticsAndWait waits on it.
            mAsyncStatsUpdateTask = aStatisticsFuture.whenComplete((s, t) -> mStatisticsUpdating.set(false));

            // This connection is closed by the success or failure callback, not here.
            final IndexConnection idxConn = newIndexConnection();

            // The object returned is published as mStats right away, possibly before computation
            // ends. The success callback then releases the old statistics, and the failure
            // callback restores them.
            final SelectivityStatistics aStatistics = computeStatistics(idxConn,
              (theEvent) -> {
                  // stat is rebuilt, some plans need to be invalidated because they may make use of those stats
                  switch(theEvent){
                      case CharacteristicSets:
                      case PropertyStatistics:
                          getPlanCache().clear();
                          break;
                  }
              },
              (theStats) -> {
                  onStatisticsFinish(theStats, aOldStatistics, aStatsUpdates);
                  aStatisticsFuture.complete(theStats);
                  IndexUtils.closeQuietly(idxConn);
              },
              (theError) -> {
                  IndexUtils.closeQuietly(idxConn);

                  LOGGER.warn("Error computing statistics", theError);

                  aStatisticsFuture.completeExceptionally(theError);

                  mStats = aOldStatistics;
              },
              mCancelStatistics::get);

            // The statisticsUpdateState might have switched to finished even before this line, but it's ok,
            // because the computation is done
            aStatistics.acquire();

            mStats = aStatistics;
        } catch (Throwable theE) {
            mStatisticsUpdating.set(false);
            LOGGER.warn("Error computing statistics", theE);
        }
    }

    protected void onStatisticsFinish(final SelectivityStatistics theNewStatistics,
                                      final SelectivityStatistics thePreviousStatistics,
                                      final long theUpdatesSincePreviousRebuild) {

        LOGGER.debug("Statistics for {} finished successfully, releasing the previous one", getName());

        // Previous statistics may be null, for example on the first computation.
        if (thePreviousStatistics != null) {
            thePreviousStatistics.release();
        }

        try {
            final long aNewStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);

            // Keeps only the updates that arrived while computing, which then count toward the
            // next trigger ratio.
            final long aUnprocessedStatsUpdates = aNewStatsUpdates - theUpdatesSincePreviousRebuild;

            updateMetadata(Metadata.of(IndexOptions.STATS_UPDATE_COUNT, aUnprocessedStatsUpdates));

            getPlanCache().clear();
        } catch (Exception ie){
            LOGGER.warn("Error updating metadata after recomputing statistics", ie);
        }
    }

    /**
     * Compute the statistics index
     *
     * @param theIndexConnection    the connection to use to compute the statistics
     * @param theEvent              the method used to report statistics update events
     * @param theStats              the method used to indicate what the updated statistics are
     * @param theFailure            the method used to deliver an exception in case of a failure
     * @param theCancel             task cancellation request
     */
    public abstract SelectivityStatistics computeStatistics(final IndexConnection theIndexConnection,
                                                            final Consumer<StatisticsUpdateEvent> theEvent,
                                                            final Consumer<SelectivityStatistics> theStats,
                                                            final Consumer<Throwable> theFailure,
                                                            final BooleanSupplier theCancel) throws IndexException;

    /**
     * Adapts the callback form to a future: events are ignored, the success and failure callbacks
     * complete it, and the statistics returned directly by the callback form are discarded.
     */
    public Future<SelectivityStatistics> computeStatistics(final IndexConnection theIndexConnection, BooleanSupplier theCancel) throws IndexException {
        final CompletableFuture<SelectivityStatistics> aFuture  = new CompletableFuture<>();

       computeStatistics(theIndexConnection,
              (theEvent) -> {},
              aFuture::complete,
              aFuture::completeExceptionally,
              theCancel);

       return aFuture;
    }

    /**
     * Load the selectivity statistics for this index
     */
    protected abstract SelectivityStatistics loadStatistics() throws IndexException;

    /**
     * @{inheritDoc}
     */
    @Override
    public MappingDictionary getMappings() {
        return mDict;
    }

    @Override
    public void optimize(Metadata options) throws IndexException {
        if (isClosed()) {
            return;
        }

        // Kept in a field so that close can cancel it with interruption; run executes it on the
        // calling thread, so get returns at once unless the task was cancelled, in which case get
        // throws a CancellationException that is not caught here.
        optimizeTask = new FutureTask<Void>(() -> {
            optimizeInternal(options);
            return null;
        });
        optimizeTask.run();
        try {
            optimizeTask.get();
        }
        catch (InterruptedException theE) {
            // Restores the interrupt status and returns without recomputing statistics.
            Thread.currentThread().interrupt();
            return;
        }
        catch (ExecutionException theE) {
            Throwable t = theE.getCause();
            // An IndexException, RuntimeException or Error is rethrown as is; any other cause is
            // wrapped in a new IndexException.
            Throwables.propagateIfPossible(t, IndexException.class);
            throw new IndexException(t);
        }

        // Runs only after optimization succeeded, and clears the cancel flag first so that an
        // earlier cancellation does not abort it.
        if (options.is(IndexOptions.OPTIMIZE_STATISTICS)){
            mCancelStatistics.set(false);
            updateStatisticsSync(mCancelStatistics::get);
        }
    }

    abstract protected void optimizeInternal(Metadata options) throws IndexException;

    /**
     * Assert that the index is open.
     */
    protected void assertOpen() {
        if (isClosed) {
            throw new IllegalStateException("Closed: " + this);
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public synchronized void close() throws IndexException {
        // Together with synchronized, this makes repeated or concurrent close calls do the work
        // once.
        if (isClosed()) {
            return;
        }

        LOGGER.debug("Closing {}", this);

        // Set before any cleanup, so assertOpen rejects new connections and statistics triggers
        // return early while closing.
        isClosed = true;

        Disposables.markReleased(this);

        // Background statistics must finish before connections and statistics are closed below.
        cancelStatisticsAndWait();

        optimizeTask.cancel(true);

        IndexConnection aConn;
        // Polling drains the queue. A CleaningIndexConnection's own remove then finds nothing, and
        // a failing connection is logged so the rest still close.
        while ((aConn = mOpenConnections.poll()) != null) {
            try {
                aConn.close();
            }
            catch (Exception e) {
                LOGGER.warn("Error closing connection of {}", this, e);
            }
        }

        // Resources close in reverse order (dictionary, statistics, writer) after internalClose; a
        // null writer is skipped, and getStatistics supplies the empty statistics when none were
        // set. Only IOException is wrapped.
        try (IndexMetadataWriter writer = mMetadataWriter;
             SelectivityStatistics stats = getStatistics();
             MappingDictionary dict = getMappings()) {
            internalClose();
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    private void cancelStatisticsAndWait() {
        // Asks a running computation to stop, then waits for it even if the thread is interrupted.
        // An ExecutionException is ignored because the failure callback has already logged the
        // error.
        mCancelStatistics.set(true);
        try {
            Uninterruptibles.getUninterruptibly(mAsyncStatsUpdateTask);
        }
        catch (ExecutionException theE) {
        }

    }

    /**
     * Internal close implementation, will only be called once
     */
    protected abstract void internalClose() throws IndexException;

    /**
     * @{inheritDoc}
     */
    @Override
    public SelectivityStatistics getStatistics() {
        return mStats != null ? mStats : SelectivityStatistics.empty();
    }

    protected void setStatistics(final SelectivityStatistics theStats) throws IndexException {
        assertOpen();

        // The new statistics are acquired before publishing, and the old ones are released only
        // after the swap.
        theStats.acquire();

        final SelectivityStatistics aOldStats = mStats;

        mStats = theStats;


        if (aOldStats != null) {
            aOldStats.release();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public final PlanCache getPlanCache() {
        return mPlanCache;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public IndexLimit getIndexLimit() {
        return mLimit;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public IndexState getState() {
        assertOpen();

        return newIndexState();
    }

    /**
     * Create a new index state object
     */
    protected abstract IndexState newIndexState();

    /**
     * @{inheritDoc}
     */
    @Override
    public final IndexConnection openConnection() {
        assertOpen();

        final IndexConnection aConnection = newIndexConnection();

        // Wrapping registers the connection so that close can shut it down if the caller has not.
        return new CleaningIndexConnection(aConnection);
    }

    /**
     * Return a new {@link IndexConnection}
     *
     * @return the index connection
     */
    protected abstract IndexConnection newIndexConnection();


    /**
     * Adds itself to the index's open set on construction and removes itself on close before
     * closing the delegate.
     */
    public class CleaningIndexConnection extends DelegatingIndexConnection {

        CleaningIndexConnection(IndexConnection theConn) {
            super(theConn);
            mOpenConnections.add(this);
        }

        @Override
        public void close() throws IndexException {
            mOpenConnections.remove(this);
            super.close();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String toString() {
        return "Index(" + getName() + ")";
    }

    protected void persist(final IndexData theData) throws IndexException {
        try {
            // Dictionary, data and metadata are persisted in parallel on the shared executor, and
            // the call waits for all three; an exception from the group is wrapped in
            // IndexException.
            ExecutionGroup.concurrent(DrasatorExecutor.get())
                    .add(() -> {
                        getMappings().persist();
                        return null;
                    })
                    .add(() -> {
                        theData.persist();
                        return null;
                    })
                    .add(() -> {
                        persistMetadata();
                        return null;
                    })
                    .executeAndWait();
        }
        catch (final Exception e) {
            throw new IndexException(e);
        }
    }

    protected final IndexMetadata getMetadata() {
        return mMetadata;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public long getVersion() {
        return mMetadata.getIndexFormatVersion();
    }

    @Override
    public long estimateDiskSize() throws IOException {
        return 0;
    }

    protected void persistMetadata() throws IndexException {
        try {
            // The writer is created lazily on the first persist and reused until close.
            if (mMetadataWriter == null) {
                mMetadataWriter = IndexMetadata.getWriter(getMetadataFile());
            }

            synchronized (mOptions) {
                mMetadataWriter.write(getMetadata());
            }
        }
        catch (final IOException e) {
            throw new IndexException("Error saving index metadata for " + this + " in " + getMetadataFile().toAbsolutePath(), e);
        }
    }

    private Path getMetadataFile() {
        // The metadata file sits at the index location under a fixed name.
        return getLocation().resolve("index.metadata");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NGChangeListeners getNGChangeListeners() {
        return mNGChangeListeners;
    }
}
