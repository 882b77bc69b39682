/*
 * Bulk-loads quads into a new B+tree disk index. The constructor sets up an empty forest, a
 * dictionary builder and a sorting data map built over both, plus the one updater that callers use
 * to add quads. build() builds the dictionary on a background executor while the data map writes
 * and persists the new forest, then joins the two into a DiskIndex. close() disposes the
 * dictionary builder and closes the data map. Timers split the run into load, index and statistics
 * phases for a debug summary.
 */
package com.selrobex.drasator.index.disk;

import javax.annotation.Nullable;
import com.google.common.base.Preconditions;
import com.selrobex.mvcc.api.Txn;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.TableData;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.index.AbstractIndexBulkLoader;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexWriterDataMap;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.SortingWriterDataMap;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Disk;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.io.File;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * <p>A bulk loader that builds a disk index.</p>
 */
public class ConcurrentDiskIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader {

    /**
     * Holds the forest and dictionary files; the empty forest and the hash dictionary builder are
     * both created over it.
     */
    protected final DiskDirectory mDirectory;

    /**
     * Empty index data
     */
    private final DiskIndexData mEmptyIndexData;

    /**
     * Mapping dictionary builder
     */
    private final MappingDictionaryBuilder mDictBuilder;

    /**
     * The index timer covers applying the data map and persisting the forest; the stats timer
     * covers creating the DiskIndex, which includes waiting for the dictionary.
     */
    private final Stopwatch mIndexTimer = Stopwatch.createUnstarted();
    private final Stopwatch mStatsTimer = Stopwatch.createUnstarted();

    protected SelectivityStatistics.Factory mStatsFactory;

    private final IndexWriterDataMap mDataMap;
    private final IndexUpdater<Quad> mUpdater;
    private final MetricRegistry mMetricRegistry;

    /**
     * @param theFile the directory
     * @param theOptions the options
     * @throws IOException if there is a problem constructing the index
     */
    @Inject
    protected ConcurrentDiskIndexLoader(@Disk SelectivityStatistics.Factory theStatsFactory,
                                        DiskFile.Factory theFileFactory,
                                        MetricRegistry theMetricRegistry,
                                        @Assisted File theFile,
                                        @Assisted Metadata theOptions,
                                        @Nullable @Assisted Txn theTxn) throws IOException, IndexException {

        super(theOptions, DiskOptions.defaults());

        // B+tree disk indexes have no transactions; they are built whole
        Preconditions.checkArgument(theTxn == null, "A B+tree disk index is loaded without a transaction");
        mDirectory = new DiskDirectory(theFile.toPath(), theFileFactory);

        mStatsFactory = theStatsFactory;
        mMetricRegistry = theMetricRegistry;

        // This forest starts empty; build() applies all collected changes against it to get the
        // new data and then disposes it.
        mEmptyIndexData = new DiskIndexData(BPlusForest.createClearForest(mDirectory, mOptions, theMetricRegistry));

        MappingDictionaryBuilder aBuilder = new HashDictionary.Builder(mDirectory, mOptions);

        // With CANONICAL_LITERALS the hash builder is wrapped in the inlining builder; otherwise
        // the plain hash builder is used.
        mDictBuilder = mOptions.is(IndexOptions.CANONICAL_LITERALS) ? new InliningMappingDictionary.Builder(aBuilder, mOptions) : aBuilder;

        mDataMap = new SortingWriterDataMap(mEmptyIndexData, mDictBuilder);

        boolean hasContext = (boolean) theOptions.get(IndexOptions.BULK_LOADER_NAMED_GRAPHS);
        // saturatedCast clamps the long estimate to int range, so 5,000,000,000 becomes
        // 2,147,483,647 instead of wrapping to a wrong value.
        int aEstimatedSize = Ints.saturatedCast(theOptions.get(IndexOptions.BULK_LOADER_ESTIMATED_SIZE));

        // The updater is created once here, so updater() returns the same instance on every call.
        mUpdater = mDataMap.createUpdater(true, hasContext, aEstimatedSize);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Page  : " + Memory.readable(DiskOptions.pageSize(mOptions)));
            LOGGER.debug("Bucket: " + Numbers.readable(DiskOptions.bulkLoadingBucketSize(mOptions)));
        }
    }

    @Override
    public MappingDictionaryBuilder getMappings() {
        return mDictBuilder;
    }

    @Override
    public IndexUpdater<Quad> updater() {
        return mUpdater;
    }

    @Override
    public void close() {
        // The builder is disposed first, then the data map is closed; a checked failure from
        // closing the map is rethrown unchecked, because close() declares no exceptions.
        mDictBuilder.dispose();
        try {
            mDataMap.close();
        }
        catch (Exception theE) {
            throw new RuntimeException(theE);
        }
    }

    @Override
    public DiskIndex build() throws IndexException {
        Future<MappingDictionary> aDict = null;
        DiskIndexData aIndexData = null;
        try {
            // The dictionary build runs on the executor in parallel with the index build below;
            // its result is only awaited when the DiskIndex is created.
            aDict = DrasatorExecutor.execute((Callable<MappingDictionary>) mDictBuilder::build);
            // Load time ends when build() starts; everything after this counts as index or stats
            // time.
            mLoadTimer.stop();

            mIndexTimer.start();
            // Writes all changes collected through the updater into new index data, starting from
            // the empty forest and using empty commit metadata.
            IndexDataCommit aCommit = mDataMap.applyChanges(mEmptyIndexData, Metadata.create());

            aIndexData = (DiskIndexData) aCommit.getNewData();

            // The empty forest is no longer needed once the commit has produced the new data.
            mEmptyIndexData.dispose();

            // The limit is checked against the number of added quads before the new data is
            // persisted.
            assertSizeLimit(aCommit.getResult().getAdded());

            aIndexData.persist();

            mIndexTimer.stop();

            mStatsTimer.start();

            // aDict.get() blocks until the background dictionary build finishes; if that build
            // failed, get() throws an ExecutionException, which the catch below wraps in an
            // IndexException.
            DiskIndex aIndex = new DiskIndex(mOptions, aIndexData, aDict.get(), mStatsFactory, mMetricRegistry);

            mStatsTimer.stop();
            mTotalTimer.stop();

            reportTimers(aIndex);

            return aIndex;
        }
        catch (Exception e) {
            // The dictionary builder is disposed by close().
            if (aDict != null) {
                // Interrupts the dictionary build if it is still running.
                aDict.cancel(true);
            }
            if (aIndexData != null) {
                try {
                    aIndexData.dispose();
                }
                catch (Exception theE) {
                    // A failure while disposing is attached to the original exception, so the
                    // original cause of the build failure is kept.
                    e.addSuppressed(theE);
                }
            }
            // IndexException and runtime exceptions are rethrown unchanged; any other exception,
            // such as IOException or ExecutionException, is wrapped.
            Throwables.propagateIfPossible(e, IndexException.class);
            throw new IndexException("Problem while building index", e);
        }
    }

    private void reportTimers(final Index theIndex) {
        // All figures, including the dictionary size lookups, are computed only when debug logging
        // is on.
        if (LOGGER.isDebugEnabled()) {
            long aTripleCount = theIndex.size();

            LOGGER.debug("Memory after statistics {}", Memory.heapUsage());

            NumberFormat aNumberFormat = NumberFormat.getNumberInstance();

            LOGGER.debug("Loading completed");
            LOGGER.debug("  Triples: " + aNumberFormat.format(aTripleCount));
            LOGGER.debug("  Time: " + mTotalTimer);
            LOGGER.debug("  Resources: " + aNumberFormat.format(theIndex.getMappings().size()));
            
            // The LinkedHashMap keeps the entries in insertion order; its keys become the header
            // and its values the single data row of the table.
            LinkedHashMap<String, Object> mLoadInfo = new LinkedHashMap<>();
            mLoadInfo.put("Size", Numbers.readable(aTripleCount));
            mLoadInfo.put("Dict Size", Numbers.readable(theIndex.getMappings().size()));
            mLoadInfo.put("Index Strategy", theIndex.getOptions().get(IndexOptions.INDEX_STRATEGY));
            mLoadInfo.put("JVM Memory", Memory.readable(Memory.max()));
            mLoadInfo.put("Used Memory", Memory.readable(Memory.used()));
            mLoadInfo.put("Load time", format(mLoadTimer));
            mLoadInfo.put("Index time", format(mIndexTimer));
            mLoadInfo.put("Stats time", format(mStatsTimer));
            mLoadInfo.put("Total time", format(mTotalTimer));
            mLoadInfo.put("Load TPS", tps(aTripleCount, mLoadTimer));
            mLoadInfo.put("Index TPS", tps(aTripleCount, mIndexTimer));
            mLoadInfo.put("Stats TPS", tps(aTripleCount, mStatsTimer));
            mLoadInfo.put("Total TPS", tps(aTripleCount, mTotalTimer));
            TableData aSummaryTable = new TableData(Lists.newArrayList(mLoadInfo.keySet()));
            aSummaryTable.add(Lists.newArrayList(mLoadInfo.values()));
            LOGGER.debug("Load summary:\n" + aSummaryTable.toString());
        }
    }

    protected static String tps(final long theTripleCount, final Stopwatch theW) {
        long ms = theW.elapsed(TimeUnit.MILLISECONDS);
        // Triples per millisecond is the same as thousands per second, hence the K suffix:
        // 2,000,000 triples in 4,000 ms gives 500.0K. A zero reading gives 0.0K instead of the
        // Infinity that float division would produce.
        return String.format("%1.1fK", (ms == 0 ? 0 : ((float) theTripleCount) / ms));
    }

    protected static String format(final Stopwatch theW) {
        // Formats the elapsed milliseconds with the long duration format.
        return DurationFormat.LONG.format(theW.elapsed(TimeUnit.MILLISECONDS));
    }
}
