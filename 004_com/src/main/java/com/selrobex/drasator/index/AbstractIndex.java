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
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.SimplePlanCache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.Futures;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Base implementation of an index: a combination of an IndexData, IndexState and IndexConnection that together form a
 * complete index. Subclasses provide the storage-specific parts such as statistics, optimization, state and connections.
 * </p>
 */
public abstract class AbstractIndex implements Index {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndex.class);

    /**
     * Statistics describing the data in the index
     */
    protected SelectivityStatistics mStats = null;
    protected final MappingDictionary mDict;
    private final IndexMetadata mMetadata;
    protected final Metadata mOptions;
    private final Metadata mReadOnlyOptions;
    private final AtomicBoolean mStatsUpdating = new AtomicBoolean(false);
    private final AtomicBoolean mCancelStats = new AtomicBoolean(false);
    protected Future<SelectivityStatistics> mAsyncStatsUpdateTask = Futures.immediateFuture(SelectivityStatistics.empty());
    private FutureTask<Void> optimizeTask = new FutureTask<>(() -> null);
    private final Queue<IndexConnection> mOpenConnections;
    private volatile boolean isClosed = false;
    private final PlanCache mPlanCache;
    protected final IndexLimit mLimit;
    private IndexMetadataWriter mMetadataWriter;

    protected AbstractIndex(IndexMetadata theMetadata,
                            MappingDictionary theDict,
                            MetricRegistry theMetricsRegistry,
                            long indexSize) throws IndexException {
        mMetadata = theMetadata;
        mOptions = mMetadata.getOptions();
        mReadOnlyOptions = mOptions.immutable();
        mOptions.set(IndexOptions.SIZE, indexSize);
        mOpenConnections = Queues.newConcurrentLinkedQueue();

        mDict = theDict;
        mPlanCache = new SimplePlanCache(mOptions.get(DatabaseOptions.NAME), theMetricsRegistry);
        mLimit = mOptions.get(IndexLimit.KEY);

        Preconditions.checkNotNull(mLimit, "Index limit cannot be null");

        // keep only the index options
        Iterables.removeIf(mOptions, option -> !option.isIndex());

        Disposables.markCreated(this);
    }

    /**
     * Returns the {@link Metadata} for this index.
     *
     * @return <p>The {@link Metadata} for this index consisting of {@link MetaProperty}
     * instances which detail state information about the index.</p>
     */
    @Override
    public Metadata getOptions() {
        return mReadOnlyOptions;
    }

    /**
     * Update some metadata of the index overriding the current metadata with the given metadata. The metadata is
     * persisted unless all of the given properties are temporary.
     */
    @Override
    public void updateMetadata(Metadata theMetadata) throws IndexException {
        assertOpen();
        // An empty metadata counts as all-temporary, so it is applied but not persisted.
        boolean aPersist = !Iterables.all(theMetadata,
                                          option -> option.isTemporary());
        // This is the same monitor persistMetadata holds while writing, so a write never sees a
        // half-applied setAll.
        synchronized (mOptions) {
            mOptions.setAll(theMetadata);
            if (aPersist) {
                persistMetadata();
            }
        }
    }

    @VisibleForTesting
    public boolean isStatsUpdating() {
        return mStatsUpdating.get();
    }

    /**
     * Helper method to compute stats either synchronously or asynchronously depending upon self-tuning parameters
     */
    protected boolean updateStatsIfNecessary(long theNewSize, long aStatsUpdateCount) {

        // Nothing is scheduled while a recomputation is already running.
        if (mOptions.is(IndexOptions.AUTO_STATS_UPDATE) && !mStatsUpdating.get()) {

            assert !isClosed() : "closed index data for " + this;

            // skip if the db is too small
            if (theNewSize < mOptions.get(IndexOptions.STATS_UPDATE_DB_MIN_SIZE)) {
                return false;
            }

            final double aAutoUpdateRatio = mOptions.get(IndexOptions.STATS_UPDATE_RATIO);
            final double aBlockingUpdateRatio = mOptions.get(IndexOptions.STATS_UPDATE_BLOCKING_RATIO);


            // We estimate how much percentage of the all the triples is updated, what's the ratio number of updates to the number of
            // triples since the last update
            final double aCurrUpdateRatio = (double) aStatsUpdateCount / (double) (Math.abs(theNewSize - aStatsUpdateCount));

            // if the ratio of update since the last recomputation crossed the hard limit then we should compute statistics
            // _synchronously_
            if (aBlockingUpdateRatio > 0.0 && aCurrUpdateRatio >= aBlockingUpdateRatio) {
                // The ratio is updates over the remaining size. With 1,000,000 triples and 200,000
                // updates it is 200,000 / 800,000 = 0.25. When size equals the count the divisor
                // is 0, so the ratio is Infinity (or NaN for 0/0, which fails every comparison). A
                // blocking ratio of 0 or less turns this synchronous path off.
                updateStats();
                return true;
            }

            // check if it's the time to launch background recomputation of the statistics
            if (aCurrUpdateRatio >= aAutoUpdateRatio) {
                LOGGER.debug("Background statistics computation starting (Estimated database size: {} Triples updated since last computation: {})",
                             Numbers.readable(theNewSize),
                             Numbers.readable(aStatsUpdateCount));
                scheduleStatsUpdate();
                // Returns true only when the statistics were rebuilt on this thread, and false
                // when the rebuild was merely scheduled.
                return false;
            }
        }
        return false;
    }

    private void scheduleStatsUpdate() {
        mAsyncStatsUpdateTask = DrasatorExecutor.execute(this::updateStats);
    }

    /**
     * recompute statistics immediately _synchronously_
     */
    protected SelectivityStatistics updateStats() {
        if (isClosed()) {
            return getStatistics();
        }

        // A concurrent caller gets the current statistics, which may be null if none have been
        // set.
        if (!mStatsUpdating.compareAndSet(false, true)) {
            return mStats;
        }

        try {

            final long aStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);
            // Cleared before each rebuild because close() sets it to stop a running computation,
            // and a stale true would abort this one at once.
            mCancelStats.set(false);

            // rebuild the statistics from scratch and replace the current ones
            setStatistics(rebuildStatistics(mCancelStats::get));

            // clear the plan cache because we may have old plans.
            getPlanCache().clear();

            // While we were computing stats there may have been new transactions that came in. Ignore their contributions by
            // using the old state and comparing it to the current state
            final long aNewStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);
            // Only the updates made during the rebuild are kept. Starting at 500 and ending at 620
            // leaves a count of 120.
            final long aUnprocessedStatsUpdates = aNewStatsUpdates - aStatsUpdates;

            updateMetadata(Metadata.of(IndexOptions.STATS_UPDATE_COUNT, aUnprocessedStatsUpdates));
        } catch (Throwable e) {
            LOGGER.warn("Error computing statistics", e);
        } finally {
            // Failures are logged rather than thrown, and the flag is always cleared so later
            // updates are not blocked.
            mStatsUpdating.set(false);
        }

        return mStats;
    }

    /**
     * Reconstruct statistics from the index progressively and return a new instance of statistics
     */
    protected abstract SelectivityStatistics rebuildStatistics(final BooleanSupplier theCancelledFlag) throws IndexException;

    protected abstract SelectivityStatistics loadStatistics() throws IndexException;

    @Override
    public MappingDictionary getMappings() {
        return mDict;
    }

    @Override
    public void optimize(Metadata options) throws IndexException {
        if (isClosed()) {
            return;
        }
        // A fresh task per call lets close() cancel the one currently running.
        optimizeTask = new FutureTask<>(() -> {
            optimizeInternal(options);
            return null;
        });
        // The task runs on the calling thread. get() only unwraps its outcome and throws
        // CancellationException if close() cancelled it.
        optimizeTask.run();
        try {
            optimizeTask.get();
        } catch (InterruptedException theE) {
            Thread.currentThread().interrupt();
            return;
        } catch (ExecutionException theE) {
            Throwable t = theE.getCause();
            // IndexException and unchecked throwables are rethrown as they are, and anything else
            // is wrapped.
            Throwables.propagateIfPossible(t, IndexException.class);


            throw new IndexException(t);
        }

        if (options.is(IndexOptions.OPTIMIZE_STATISTICS)) {
            try {
                updateStats();
            } catch (Exception e) {
                LOGGER.warn("Error updating statistics", e);
            }
        }
    }

    protected abstract void optimizeInternal(Metadata options) throws IndexException;

    protected void assertOpen() {
        if (isClosed) {
            throw new IllegalStateException("Closed: " + this);
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public synchronized void close() throws IndexException {
        if (isClosed()) {
            return;
        }
        LOGGER.debug("Closing {}", this);
        // Set before cancelling work, so updateStats and assertOpen already see the index as
        // closed.
        isClosed = true;
        Disposables.markReleased(this);

        // if there is some async statistics computation running get it cancelled
        if (!mAsyncStatsUpdateTask.isDone()) {
            LOGGER.debug("Canceling background statistics computation");
            mCancelStats.set(true);
            // Waits for the background computation to notice the cancel flag and finish before
            // resources are closed under it.
            Futures.getUnchecked(mAsyncStatsUpdateTask);
        }

        optimizeTask.cancel(true);

        IndexConnection aConn;
        while ((aConn = mOpenConnections.poll()) != null) {
            try {
                aConn.close();
            } catch (Exception theE) {
                LOGGER.warn("Error closing connection of {}", this, theE);
            }
        }

        // Resources close in reverse order (dictionary, statistics, writer) after internalClose. A
        // null writer, which means metadata was never persisted, is skipped.
        try (IndexMetadataWriter mdw = mMetadataWriter;
             SelectivityStatistics stats = getStatistics();
             MappingDictionary dict = getMappings()) {
            internalClose();
        } catch (IOException theE) {
            throw new IndexException(theE);
        }
    }

    /**
     * Close the index. Note, this MUST release any resources associated with this index.
     */
    protected abstract void internalClose() throws IndexException;

    @Override
    public SelectivityStatistics getStatistics() {
        return mStats != null ? mStats : SelectivityStatistics.empty();
    }

    /**
     * Internally sets the statistics for this index and releases and previously held statistics and acquires a reference to the new
     * statistics.
     *
     * @param theStats the new statistics
     */
    protected void setStatistics(SelectivityStatistics theStats) throws IndexException {
        assertOpen();

        // The new statistics are acquired before the old ones are released, so passing the current
        // instance again keeps a reference instead of dropping it to zero.
        theStats.acquire();

        SelectivityStatistics aOldStats = mStats;
        mStats = theStats;

        if (aOldStats != null) {
            aOldStats.release();
        }
    }

    @Override
    public final PlanCache getPlanCache() {
        return mPlanCache;
    }

    @Override
    public IndexLimit getIndexLimit() {
        return mLimit;
    }

    @Override
    public IndexState getState() {
        assertOpen();
        return newIndexState();
    }

    protected abstract IndexState newIndexState();

    @Override
    public final IndexConnection openConnection() throws IndexException {
        assertOpen();
        IndexConnection aConnection = newIndexConnection();

        // The wrapper keeps mOpenConnections in step, adding on open and removing on close.
        return new CleaningIndexConnection(aConnection);
    }

    protected abstract IndexConnection newIndexConnection();

    @Override
    public String toString() {
        return "Index(" + getName() + ")";
    }

    protected void persist(IndexData theData) throws IndexException {
        // persist concurrently
        try {
            // Dictionary, data and metadata persist in parallel. The call waits for all three, and
            // any failure is rethrown as IndexException.
            ExecutionGroup.concurrent(DrasatorExecutor.get())
                .add(() -> {
                            getMappings().persist();
                            return null;
                        }
                )
                .add(() -> {
                    theData.persist();
                    return null;
                })
                .add(() -> {
                    persistMetadata();
                    return null;
                }).executeAndWait();
        } catch (Exception e) {
            throw new IndexException(e);
        }
    }

    protected final IndexMetadata getMetadata() {
        return mMetadata;
    }

    @Override
    public long getVersion() {
        return mMetadata.getIndexFormatVersion();
    }

    /**
     * Persists the metadata for this index to the index folder.
     *
     * @throws IndexException if there is an error writing the metadata to the index folder
     */
    protected void persistMetadata() throws IndexException {
        try {
            // Created on first use and kept open, and close() releases it.
            if (mMetadataWriter == null) {
                mMetadataWriter = IndexMetadata.getWriter(getMetadataFile());
            }
            synchronized (mOptions) {
                mMetadataWriter.write(getMetadata());
            }
        } catch (IOException e) {
            throw new IndexException("Error saving index metadata for " + this + " in " + getMetadataFile()
                                                                                               .toAbsolutePath(), e);
        }
    }

    private Path getMetadataFile() {
        return getLocation().resolve("index.metadata");
    }

    private class CleaningIndexConnection extends DelegatingIndexConnection {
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
}
