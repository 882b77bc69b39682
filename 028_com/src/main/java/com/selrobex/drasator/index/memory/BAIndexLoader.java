/*
 * Gathers quads handed to its updater into a concurrent set, then on build() sorts them into many
 * index orders at once and passes each sorted array to a shared BAData builder. The constructor
 * sets up the mapping dictionary and the data builder. The dictionary is file-backed only when the
 * PERSIST option is on, and it is wrapped for canonical literals when that option is on. build()
 * takes one snapshot of the set and runs one task per ternary order, where three tasks also derive
 * binary, unary and context count indexes. It then creates the BAIndex and writes it out when
 * persisting. Every create helper skips orders missing from the INDEX_STRATEGY option.
 */
package com.selrobex.drasator.index.memory;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.timer.GlobalTimer;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.AbstractIndexBulkLoader;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexCounterResult;
import com.selrobex.drasator.index.IndexCounters;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdateFunctions;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.selrobex.drasator.index.MutableTernaryIndex;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Memory;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * <p>An {@link com.selrobex.drasator.index.IndexBulkLoader} which loads all of the data at once, building the indexes
 * directly in memory</p>
 */
final class BAIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader {

	/**
	 * Concurrent set so the updater can be fed from several threads; equal quads collapse into one
	 * entry, so each distinct quad is indexed once.
	 */
	private final Set<Quad> mData = Sets.newConcurrentHashSet();
	/**
	 * Every value goes into mData and is reported ADDED, even when an equal quad was already
	 * present.
	 */
	private final IndexUpdater<Quad> mUpdater = new IndexUpdaterBase<Quad>(IndexUpdateFunctions.insert()) {
		@Override
		public Result value(Quad theValue, IndexUpdateFunction<Quad> theUpdateFunction) throws IndexException {
			// Only the insert function given to the base constructor is expected; this is checked
			// only when assertions are enabled.
			assert theUpdateFunction.equals(getUpdateFunction());

			mData.add(theValue);
			return Result.ADDED;
		}

		@Override
		public long size() {
			// Counts distinct quads, since duplicates never grow the set.
			return mData.size();
		}
	};

	private final SelectivityStatistics.Factory mStatsFactory;

	private final MappingDictionaryBuilder mDict;

	/**
	 * Read once from the PERSIST option; it decides whether the dictionary and data get a
	 * directory and whether build() writes the index out.
	 */
	private final boolean mPersist;

	private final BAData.Builder mBuilder;

	private final File mDir;
	private final MetricRegistry mMetricRegistry;

	@Inject
	BAIndexLoader(@Memory SelectivityStatistics.Factory theStatsFactory,
	              MetricRegistry theMetricRegistry,
	              @Nullable @Assisted File theDir,
	              @Assisted Metadata theOptions) throws IOException {

		// The mOptions read below is the inherited field, filled from theOptions together with the
		// memory index defaults.
		super(theOptions, IndexOptions.memory());

		mStatsFactory = theStatsFactory;
		mPersist = mOptions.is(IndexOptions.PERSIST);
		DiskDirectory aDir = null;
		IOFile aDictFile = null;
		mMetricRegistry = theMetricRegistry;

		// theDir may be null, but it is dereferenced only here, so persisting needs a real
		// directory; otherwise aDir and aDictFile stay null for the builders below.
		if (mPersist) {
			aDir = new DiskDirectory(theDir.toPath(), new ChannelFile.Factory());
			aDictFile = aDir.getFile("dict", IOFile.Mode.READ_WRITE);
		}

		MappingDictionaryBuilder aDict = new MemoryMappingDictionary.Builder(aDictFile);
		boolean canonical = mOptions.is(IndexOptions.CANONICAL_LITERALS);

		// With canonical literals the inlining builder wraps the memory dictionary builder rather
		// than replacing it.
		if (canonical) {
			aDict = new InliningMappingDictionary.Builder(aDict, mOptions);
		}

		mDict = aDict;
		mBuilder = new BAData.Builder(aDir, mOptions);
		mDir = theDir;
	}

	@Override
	public MappingDictionaryBuilder getMappings() {
		return mDict;
	}

	@Override
	public IndexUpdater<Quad> updater() {
		return mUpdater;
	}

	@Override
	public BAIndex build() throws IndexException {
		LOGGER.debug("Building Memory Index");
		long s = System.currentTimeMillis();

		// One snapshot for all tasks; quads added after this point are not indexed.
		final Quad[] quads = mData.toArray(new Quad[mData.size()]);

		// The load phase is taken to end at the snapshot, before any sorting.
		mLoadTimer.stop();

		// Without a progress stream, messages go to a stream that discards them, so the print
		// calls below need no checks.
		PrintStream reporter = progressOutput.orElse(new PrintStream(ByteStreams.nullOutputStream()));

		reporter.print("Creating indexes...");
		long ss = System.currentTimeMillis();
		try {
			// Twelve tasks, one per ternary order; only the SPO task passes C, so at most one task
			// builds the context index. All of them write into mBuilder, and executeAndWait blocks
			// until each is done.
			ExecutionGroup.concurrent(DrasatorExecutor.get())
				.add(new MultipleIndexCalc(quads, IndexOrder.SPO, IndexOrder.SP, IndexOrder.PS, IndexOrder.S, IndexOrder.C))
				.add(new MultipleIndexCalc(quads, IndexOrder.POS, IndexOrder.PO, IndexOrder.OP, IndexOrder.P))
				.add(new MultipleIndexCalc(quads, IndexOrder.OSP, IndexOrder.OS, IndexOrder.SO, IndexOrder.O))
				.add(new SingleTernaryIndexCalc(quads, IndexOrder.PSO))
				.add(new SingleTernaryIndexCalc(quads, IndexOrder.SOP))
				.add(new SingleTernaryIndexCalc(quads, IndexOrder.OPS))
				.add(new SingleTernaryIndexCalc(quads, IndexOrder.SPOC))
				.add(new SingleTernaryIndexCalc(quads, IndexOrder.SOPC))
				.add(new SingleTernaryIndexCalc(quads, IndexOrder.PSOC))
				.add(new SingleTernaryIndexCalc(quads, IndexOrder.POSC))
				.add(new SingleTernaryIndexCalc(quads, IndexOrder.OSPC))
				.add(new SingleTernaryIndexCalc(quads, IndexOrder.OPSC))
				.executeAndWait();
		}
		catch (Exception e) {
			// Any task failure, including interruption while waiting, surfaces as an
			// IndexException.
			throw new IndexException(e);
		}
		long ee = System.currentTimeMillis();
		LOGGER.debug("Building work indexes took {}ms", ee - ss);

		// Runs only after every task has finished, so all requested orders have been handed to the
		// builder.
		BAData data = mBuilder.build();
		reporter.println("finished in " + FORMAT.format(System.currentTimeMillis() - ss));
		ss = System.currentTimeMillis();

		Timer aStatsTimer = GlobalTimer.start("BAIndexLoader.stats");
		// The dictionary is finished here; the stats timer covers the BAIndex construction, which
		// receives the statistics factory.
		BAIndex index = new BAIndex(mDir, mOptions, data, mDict.build(), mStatsFactory, mMetricRegistry);
		aStatsTimer.stop();

		long e = System.currentTimeMillis();

		LOGGER.debug("Memory Index Stats build time: {}ms", e - ss);
		LOGGER.debug("Memory Index build time: {}ms", e - s);

		// Persistence runs synchronously, so build() returns only once the data has been written.
		if (mPersist) {
			reporter.println("Memory Index set for persistence.  Now persisting bulk load contents");
			Timer aSaveTimer = GlobalTimer.start("BAIndexLoader.write");
			index.persistSync(data);
			reporter.println("Persistence complete in " + FORMAT.format(aSaveTimer.stop()));
		}

		// Stopped last, so the total includes sorting, stats and any write time.
		mTotalTimer.stop();

		return index;
	}

	/**
	 * Builds its ternary index like the parent, then reuses it to count and build the binary,
	 * unary and optional context indexes for the same leading element.
	 */
	private class MultipleIndexCalc extends SingleTernaryIndexCalc {
		private final IndexOrder mBinaryOrder;
		private final IndexOrder mRevertedBinaryOrder;
		private final IndexOrder mUnaryOrder;
		private final IndexOrder mContextOrder;

		private MultipleIndexCalc(final Quad[] theQuads, final IndexOrder theOrder, final IndexOrder theBinaryOrder, final IndexOrder theRevertedBinaryOrder, final IndexOrder theUnaryOrder) {
			this(theQuads, theOrder, theBinaryOrder, theRevertedBinaryOrder, theUnaryOrder, null);
		}

		private MultipleIndexCalc(final Quad[] theQuads, final IndexOrder theOrder, final IndexOrder theBinaryOrder, final IndexOrder theRevertedBinaryOrder, final IndexOrder theUnaryOrder, final IndexOrder theContextOrder) {
			super(theQuads, theOrder);
			mBinaryOrder = theBinaryOrder;
			mRevertedBinaryOrder = theRevertedBinaryOrder;
			mUnaryOrder = theUnaryOrder;
			// The context order is kept only when C is in the strategy; otherwise it is null and
			// no context counts are requested or built.
			mContextOrder = mOptions.get(IndexOptions.INDEX_STRATEGY).contains(IndexOrder.C) ? theContextOrder : null;
		}

		/**
		 * Builds the ternary index and the binary, unary and context indexes derived from its counts.
		 *
		 * @return null
		 */
		@Override
		public Void call() {
			MutableTernaryIndex aIndex = createTernaryIndex(mQuads, mOrder);

			IndexCounterResult aCountResults = IndexCounters.countAll(aIndex, mBinaryOrder, mUnaryOrder, mContextOrder);

			// The counts are copied into an array because the same counts feed four indexes; the
			// iterator is closed once the copy is made.
			try (CloseableIterator<BinaryCount> aBinary = aCountResults.getBinaryCounts().iterator()) {
				BinaryCount[] aBinaryCounts = Iterators.toArray(aBinary, BinaryCount.class);
				// Passes no sort, so this order takes the counts as countAll returns them; the
				// context-flipped and reverted orders need a re-sort.
				createBinaryIndex(aBinaryCounts, mBinaryOrder, false);
				createBinaryIndex(aBinaryCounts, mBinaryOrder.flipContext(), true);
				createBinaryIndex(aBinaryCounts, mRevertedBinaryOrder, true);
				createBinaryIndex(aBinaryCounts, mRevertedBinaryOrder.flipContext(), true);
			}

			try (CloseableIterator<UnaryCount> aUnary = aCountResults.getUnaryCounts().iterator()) {
				UnaryCount[] aUnaryCounts = Iterators.toArray(aUnary, UnaryCount.class);
				// Same pattern: the first unary order keeps the counted order and its flipped
				// variant is re-sorted.
				createUnaryIndex(aUnaryCounts, mUnaryOrder, false);
				createUnaryIndex(aUnaryCounts, mUnaryOrder.flipContext(), true);
			}

			if (mContextOrder != null) {
				try (CloseableIterator<ContextCount> aContext = aCountResults.getContextCounts().iterator()) {
					createContextIndex(Iterators.toArray(aContext, ContextCount.class));
				}
			}

			// The indexes live in mBuilder, so nothing is returned.
			return null;
		}
	}

	private class SingleTernaryIndexCalc implements Callable<Void> {
		protected final Quad[] mQuads;
		protected final IndexOrder mOrder;

		private SingleTernaryIndexCalc(final Quad[] theQuads, final IndexOrder theOrder) {
			mQuads = theQuads;
			mOrder = theOrder;
		}

		/**
		 * Computes a result, or throws an exception if unable to do so.
		 *
		 * @return computed result
		 * @throws Exception if unable to compute a result
		 */
		@Override
		public Void call() throws Exception {
			// The returned index is dropped; only its registration in mBuilder matters here.
			createTernaryIndex(mQuads, mOrder);
			return null;
		}
	}

	private MutableTernaryIndex createTernaryIndex(Quad[] theQuads, IndexOrder theOrder) {
		// Returns null for orders outside the strategy; MultipleIndexCalc passes this result to
		// countAll without checking.
		if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(theOrder)) {
			return null;
		}

		Comparator<Quad> aComparator = IndexComparators.Quads.get(theOrder);
		// Built with the order's comparator and then sorted, so ternary data is always sorted
		// before it reaches the builder.
		SortedArray<Quad> theData = SortedArray.build(theQuads, aComparator).sort(aComparator);

		return mBuilder.ternary(theOrder, theData);
	}

	private void createBinaryIndex(final BinaryCount[] theQuads, final IndexOrder theOrder, final boolean theSort) {

		if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(theOrder)) {
			return;
		}

		Comparator<BinaryCount> aComparator = IndexComparators.Binary.get(theOrder);
		// Sorted only when theSort is set; otherwise the input order is kept.
		SortedArray<BinaryCount> theData = SortedArray.build(theQuads, aComparator);
		if (theSort) {
			theData = theData.sort(aComparator);
		}
		mBuilder.binary(theOrder, theData);
	}

	private void createUnaryIndex(final UnaryCount[] theTriples, final IndexOrder theOrder, final boolean theSort) {
		if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(theOrder)) {
			return;
		}

		Comparator<UnaryCount> aComparator = IndexComparators.Unary.get(theOrder);
		SortedArray<UnaryCount> theData = SortedArray.build(theTriples, aComparator);
		if (theSort) {
			theData = theData.sort(aComparator);
		}

		mBuilder.unary(theOrder, theData);
	}

	private void createContextIndex(final ContextCount[] theCounts) {
		// Context counts are never re-sorted before being handed to the builder.
		if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(IndexOrder.C)) {
			return;
		}

		Comparator<ContextCount> aComparator = IndexComparators.Contexts.get();
		SortedArray<ContextCount> aIndex = SortedArray.build(theCounts, aComparator);
		mBuilder.context(aIndex);
	}
}
