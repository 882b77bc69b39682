/*
 * Builds a disk index in a fixed order of phases. The constructor sets up the disk directory, a B+
 * forest, the index data builder and the dictionary builder. build() first checks the size limit
 * and builds the dictionary, which ends the load phase. It then runs the subclass's
 * buildIndexData, flushes the forest, assembles the index data and wraps it with the dictionary
 * and statistics in a DiskIndex. Subclasses share mForest and mIndexDataBuilder: they take their
 * page managers from the forest and register each finished index with the builder.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.TableData;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.index.AbstractIndexBulkLoader;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

/**
 * <p>An implementation that will create a set of indexes to the correct indexes specified
 * by the provided {@link com.selrobex.drasator.index.IndexStrategy}.</p>
 */
abstract class AbstractDiskIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader {

	/**
	 * The base directory where the index will be created
	 */
	protected final DiskDirectory mDirectory;

	/**
	 * Subclasses take their page and key managers from this forest; build() flushes it only after
	 * buildIndexData returns.
	 */
	protected final BPlusForest          mForest;
	/**
	 * Collects every index that subclasses register during buildIndexData; build() turns it into a
	 * DiskIndexData exactly once.
	 */
	protected final DiskIndexData.Builder mIndexDataBuilder;

	/**
	 * The builder for the dictionary, which will be used to store the resources and literals
	 */
	private final MappingDictionaryBuilder                 mDictBuilder;

	/**
	 * Covers buildIndexData, the forest flush and assembly of the index data, but not dictionary
	 * creation.
	 */
	private final Stopwatch mIndexTimer = Stopwatch.createUnstarted();

	/**
	 * The timer used to time the create statistics phase
	 */
	private final Stopwatch mStatsTimer = Stopwatch.createUnstarted();

    /**
     * Passed to the DiskIndex constructor in build(), where building the index is what the stats
     * timer measures.
     */
    protected SelectivityStatistics.Factory mStatsFactory;

	AbstractDiskIndexLoader(SelectivityStatistics.Factory theStatsFactory, DiskFile.Factory theFileFactory, Metadata theOptions) throws IOException {
		super(theOptions, DiskOptions.defaults());

		File theDirectory = IndexOptions.home(theOptions);
        String theName = IndexOptions.name(theOptions);
        // A missing name is rejected before the disk directory or the forest is created.
        if (theName == null) {
            throw new IllegalArgumentException("Cannot create an index without a name");
        }

		// Set up the disk directory
		mDirectory = new DiskDirectory(theDirectory, theFileFactory);
        mStatsFactory = theStatsFactory;

        mForest = BPlusForest.createClearForest(mDirectory);

		mIndexDataBuilder = new DiskIndexData.Builder(mForest, mOptions);

        MappingDictionaryBuilder aBuilder = new HashDictionary.Builder(mDirectory, mOptions);

        // With canonical literals on, the hash dictionary builder is wrapped in an inlining
        // builder, so getMappings hands out the wrapper and every mapping passes through it.
        mDictBuilder = mOptions.is(IndexOptions.CANONICAL_LITERALS) ? new InliningMappingDictionary.Builder(aBuilder) : aBuilder;
	}

	@Override
	public MappingDictionaryBuilder getMappings() {
		return mDictBuilder;
	}

    /**
     * Stopping the load timer here closes the load phase at dictionary creation, just before
     * build() starts the index timer.
     */
    protected MappingDictionary buildDictionary() throws IOException {
        MappingDictionary aDict = mDictBuilder.build();

        mLoadTimer.stop();

        LOGGER.debug("Memory after dictionary creation {}", Memory.heapUsage());

        return aDict;
    }

	/**
	 * Implementations must register all indexes with mIndexDataBuilder before returning, because
	 * build() flushes the forest and assembles the index data right afterwards.
	 */
	protected abstract void buildIndexData() throws IOException, IndexException;

	protected void finishIndexPhase() {
		LOGGER.debug("Memory after index creation {}", Memory.heapUsage());
	}

	/**
	 * Create all of the index data together into the appropriate indexes.
	 */
	@Override
	public DiskIndex build() throws IndexException {

		try {
			// A failed size check rethrows the message and cause of the IOException, not the
			// IOException itself.
			assertSizeLimit();
		}
		catch (IOException e) {
			throw new IndexException(e.getMessage(), e.getCause());
		}

        try {
            MappingDictionary aDict = buildDictionary();

            mIndexTimer.start();

            buildIndexData();

            // The flush follows buildIndexData so that everything the index builders wrote to the
            // forest's pages is on disk before the index data is assembled.
            mForest.flush();

            DiskIndexData aIndexData = mIndexDataBuilder.build();
            mIndexTimer.stop();


            mStatsTimer.start();
            DiskIndex aIndex = new DiskIndex(mOptions, aIndexData, aDict, mStatsFactory);

            mStatsTimer.stop();
            mTotalTimer.stop();

            reportTimers(aIndex);

            return aIndex;
        }
        catch (IOException e) {
            throw new IndexException("Problem while building index", e);
        }
    }

	/**
	 * Report the times of the various phases of the loading process
	 *
	 * @param theIndex
	 * 		the index which was created
	 */
	private void reportTimers(Index theIndex) {

        long aTripleCount = getTripleCount();

		// Debug logging prints the full summary table; otherwise a short line goes to progress
		// output if present; with neither, nothing is reported.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Memory after statistics {}", Memory.heapUsage());

			NumberFormat aNumberFormat = NumberFormat.getNumberInstance();

			LOGGER.debug("Loading completed");
			LOGGER.debug("  Triples: " + aNumberFormat.format(aTripleCount));
			LOGGER.debug("  Time: " + mTotalTimer);
			LOGGER.debug("  Resources: " + aNumberFormat.format(theIndex.getMappings().size()));

			LinkedHashMap<String, Object> mLoadInfo = new LinkedHashMap<String, Object>();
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
		else if (progressOutput.isPresent()) {
			PrintStream reporter = progressOutput.get();
			reporter.println("Loading complete.");
			long aIndexSize = theIndex.size();
			long aLoadCount = aTripleCount;
			String aTPS = tps(aTripleCount, mTotalTimer);

			// The wording depends on whether the index size equals the read count. For example,
			// 1,000 triples read with 900 in the index gives "Inserted 900 unique triples from
			// 1,000 read triples". Arguments 1 to 4 are size, read count, time and rate.
			String aFormat = aLoadCount == aIndexSize ? "Inserted %1$,d triples in %3$s at %4$s triples/sec%n"
			                                          : "Inserted %1$,d unique triples from %2$,d read triples in %3$s at %4$s triples/sec%n";
			reporter.format(aFormat, aIndexSize, aLoadCount, format(mTotalTimer), aTPS);
		}
	}

	protected static String tps(long tripleCount, Stopwatch w) {
		long ms = w.elapsed(TimeUnit.MILLISECONDS);
		// The value is triples per millisecond, which equals thousands per second, hence the K
		// suffix. For example, 5,000,000 triples in 2,000 ms gives "2500.0K". When zero
		// milliseconds have elapsed, the result is "0.0K" rather than a division by zero.
		return String.format("%1.1fK", ms == 0 ? 0 : tripleCount / (float) ms);
	}

	protected static String format(Stopwatch w) {
		// Formats the stopwatch's elapsed milliseconds with the long duration format, whether or
		// not the stopwatch is still running.
		return DurationFormat.LONG.format(w.elapsed(TimeUnit.MILLISECONDS));
	}
}
