/*
 * Bulk-loads quads into a new disk index. The constructor opens a directory at the given path and
 * creates an empty B+ forest. It also sets up a hash dictionary builder, wrapped in an inlining
 * builder when canonical literals are enabled, and a sorting data map whose single updater
 * collects the incoming data. build() runs the dictionary build on the shared executor while the
 * data map's changes are applied to the empty data and persisted, then joins both into a
 * DiskIndex. cancel() instead discards the dictionary builder and data map. Stopwatches split the
 * load, index and statistics phases for a debug-level summary.
 */
package com.selrobex.drasator.index.disk;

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
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ConcurrentDiskIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader{
	protected final DiskDirectory mDirectory;
	private final DiskIndexData mEmptyIndexData;
	private final MappingDictionaryBuilder mDictBuilder;
	protected SelectivityStatistics.Factory mStatsFactory;
	private final IndexWriterDataMap mDataMap;
	private final IndexUpdater<Quad> mUpdater;
	private final MetricRegistry mMetricRegistry;
	
	@Inject
	protected ConcurrentDiskIndexLoader(@Disk SelectivityStatistics.Factory theStatsFactory, DiskFile.Factory theFileFactory,
	                                    final MetricRegistry theMetricRegistry, @Assisted final Path theFile, @Assisted final Metadata theOptions) throws IOException, IndexException {
		super(theOptions, DiskOptions.defaults());
		mDirectory = new DiskDirectory(theFile, theFileFactory);
		mStatsFactory = theStatsFactory;
		mMetricRegistry = theMetricRegistry;
		mEmptyIndexData = new DiskIndexData(BPlusForest.createClearForest(mDirectory, mOptions, theMetricRegistry));
		MappingDictionaryBuilder aBuilder = new HashDictionary.Builder(mDirectory, mOptions);
		
		// With CANONICAL_LITERALS set, the hash builder is not used directly but wrapped, so the
		// data map and getMappings() both see the inlining builder.
		mDictBuilder = mOptions.is(IndexOptions.CANONICAL_LITERALS) ? new InliningMappingDictionary.Builder(aBuilder, mOptions) : aBuilder;


		mDataMap = new SortingWriterDataMap(mEmptyIndexData, mDictBuilder);
		
		// The casts expect a Boolean and a Long under these keys; a missing value would fail on
		// unboxing here. The saturated cast clamps large estimates, so 3,000,000,000 becomes
		// 2,147,483,647.
		boolean hasContext = (Boolean) theOptions.get(IndexOptions.BULK_LOADER_NAMED_GRAPHS);
		int aEstimatedSize = Ints.saturatedCast((Long) theOptions.get(IndexOptions.BULK_LOADER_ESTIMATED_SIZE));
		// The updater is created once and handed out by updater(); everything it receives is
		// applied in build().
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
	public void cancel() {
		// The builder is disposed before the map is closed, and a checked failure from close()
		// comes back unchecked as a RuntimeException.
		mDictBuilder.dispose();	
		try {
			mDataMap.close();
		}
		catch (Exception theE) {
			throw new RuntimeException(theE);
		}
	}

	/**
	 * mIndexTimer spans applying and persisting the changes; mStatsTimer spans DiskIndex
	 * construction. The load and total timers come from the superclass.
	 */
	private final Stopwatch mIndexTimer = Stopwatch.createUnstarted();
	private final Stopwatch mStatsTimer = Stopwatch.createUnstarted();



	/**
	 * <p>Return the index created while loading data instances.</p>
	 */
	@Override
	public DiskIndex build() throws IndexException {
		Future<MappingDictionary> aDict = null;
		DiskIndexData aIndexData = null;
		try {
			// The dictionary build runs alongside applyChanges below, and its result is only
			// awaited when the DiskIndex is created.
			aDict = DrasatorExecutor.execute((Callable<MappingDictionary>) mDictBuilder::build);

			mLoadTimer.stop();
			mIndexTimer.start();
			
			// The sorted changes are applied onto the empty forest data, producing a new data
			// object; the empty data is disposed right after, since it is no longer needed.
			IndexDataCommit aCommit = mDataMap.applyChanges(mEmptyIndexData, Metadata.create());

			aIndexData = (DiskIndexData) aCommit.getNewData();
			mEmptyIndexData.dispose();

			// The size check uses the added count and runs before anything is persisted.
			assertSizeLimit(aCommit.getResult().getAdded());

			aIndexData.persist();

			mIndexTimer.stop();
			mStatsTimer.start();
			// aDict.get() blocks until the dictionary is built; a failure in that build reaches
			// the catch block wrapped in an ExecutionException.
			DiskIndex aIndex = new DiskIndex(mOptions, aIndexData, aDict.get(), mStatsFactory, mMetricRegistry);
			mStatsTimer.stop();
			mTotalTimer.stop();

			reportTimers(aIndex);

			return aIndex;
		}
		catch (Exception e) {
			// On any failure the dictionary task is cancelled with interruption, partially built
			// data is disposed (its own failure kept as suppressed) and the builder is discarded.
			// IndexException, runtime exceptions and errors are rethrown as they are; anything
			// else is wrapped.
			if (aDict != null) {
				aDict.cancel(true);
			}
			if (aIndexData != null) {
				try {
					aIndexData.dispose();
				}
				catch (Exception theE) {
					e.addSuppressed(theE);
				}
			}
			mDictBuilder.dispose();
			Throwables.propagateIfPossible(e, IndexException.class);
			throw new IndexException("Problem while building index", e);
		}
	}


	private void reportTimers(final Index theIndex) {
		// All counts and the summary table are computed only when debug logging is on, so
		// index.size() is not called otherwise.
		if(LOGGER.isDebugEnabled()) {
			long aTripleCount = theIndex.size();
			LOGGER.debug("Memory after statistics {}", Memory.heapUsage());

			final NumberFormat aNumberFormat = NumberFormat.getNumberInstance();
			LOGGER.debug("Loading completed");
			LOGGER.debug("  Triples: " + aNumberFormat.format(aTripleCount));
			LOGGER.debug("  Time: " + mTotalTimer);
			LOGGER.debug("  Resources: " + aNumberFormat.format(theIndex.getMappings().size()));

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

	// triples per millisecond, i.e. thousands of triples per second
	protected static String tps(long tripleCount, Stopwatch w) {
		// For example 1,200,000 triples in 2,000 ms gives "600.0K"; a zero elapsed time prints
		// "0.0K" rather than dividing by zero.
		long ms = w.elapsed(TimeUnit.MILLISECONDS);
		return String.format("%1.1fK", ms == 0 ? 0f : (float) tripleCount / ms);
	}

	protected static String format(Stopwatch w) {
		// Elapsed milliseconds are rendered through DurationFormat.LONG.
		return DurationFormat.LONG.format(w.elapsed(TimeUnit.MILLISECONDS));
	}
}
