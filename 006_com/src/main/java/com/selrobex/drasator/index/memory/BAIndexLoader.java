/*
 * Collects quads for a memory index and turns them into a BAIndex on build. Quads go one at a time
 * into a set that drops duplicates. build() copies them into an array and runs one task per
 * ternary order at the same time. Each task sorts the quads and hands the result to the shared
 * BAData builder, and three of the tasks also derive binary, unary and context count indexes from
 * their ternary index. When every task has finished, the builder's data, the dictionary and the
 * statistics factory form the index, which is written out if persistence is on.
 */
package com.selrobex.drasator.index.memory;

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
import com.selrobex.drasator.index.MutableTernaryIndex;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Memory;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.Callable;

final class BAIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader {

	/**
	 * Quads added so far; a quad equal to one already present is dropped, so build() sees each
	 * distinct quad once.
	 */
	private final Set<Quad> mData = Sets.newHashSet();

	private final SelectivityStatistics.Factory mStatsFactory;

	private final MappingDictionaryBuilder mDict;

	/**
	 * Read once from the PERSIST option; it decides both whether the constructor opens files and
	 * whether build() writes the index.
	 */
	private final boolean mPersist;

	/**
	 * Shared by all index tasks in build(): each task registers its sorted index here, and build()
	 * turns the collection into BAData only after every task has finished.
	 */
	private final BAData.Builder mBuilder;

	@Inject
	BAIndexLoader(@Memory final SelectivityStatistics.Factory theStatsFactory,
	              @Assisted final Metadata theOptions) throws IOException {
		super(theOptions, IndexOptions.memoryDefaults());
    mStatsFactory = theStatsFactory;
    mPersist = mOptions.is(IndexOptions.PERSIST);
	  DiskDirectory aDir = null;
	  IOFile aDictFile = null;
	  // Without persistence the directory and dictionary file stay null, and both the dictionary
	  // builder and the data builder receive null.
	  if (mPersist) {
  		aDir = new DiskDirectory(IndexOptions.home(theOptions), new ChannelFile.Factory());
		  aDictFile = aDir.getFile("dict", IOFile.Mode.READ_WRITE);
	  }
    MappingDictionaryBuilder aDict = new MemoryMappingDictionary.Builder(aDictFile);
    // With canonical literals the plain dictionary builder is wrapped, so getMappings() hands out
    // the inlining builder.
    if (mOptions.is(IndexOptions.CANONICAL_LITERALS)) {
      aDict = new InliningMappingDictionary.Builder(aDict);
    }
    mDict = aDict;
	  mBuilder = new BAData.Builder(aDir, mOptions);
	}

  @Override
  public MappingDictionaryBuilder getMappings() {
    return mDict;
  }

  @Override
  protected synchronized void _add(final Quad theQuad) throws IOException {
		mData.add(theQuad);
	}

	@Override
	public BAIndex build() throws IndexException {
		LOGGER.debug("Building Memory Index");

		final long s = System.currentTimeMillis();

    // The array is taken once and shared by every task below, so quads added after this point are
    // not part of the index.
    Quad[] quads = mData.toArray(new Quad[mData.size()]);

		mLoadTimer.stop();

		// When no progress output is configured, progress messages go to a stream that discards
		// them.
		PrintStream reporter = progressOutput.or(new PrintStream(ByteStreams.nullOutputStream()));

		reporter.print("Creating indexes...");
		long ss = System.currentTimeMillis();

    try {
      // The SPO, POS and OSP tasks also build binary and unary count indexes, and only the SPO
      // task can build the context index; the other orders get just a ternary index. Each task
      // skips any order missing from INDEX_STRATEGY.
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
      // A failure in any task or while waiting is rethrown as an IndexException, and no index is
      // returned.
      throw new IndexException(e);
    }

    long ee = System.currentTimeMillis();
		LOGGER.debug("Building work indexes took {}ms", ee - ss);

		// Must come after executeAndWait, because the tasks keep adding indexes to mBuilder until
		// they finish.
		final BAData data = mBuilder.build();

    reporter.println("finished in " + FORMAT.format(System.currentTimeMillis() - ss));
		ss = System.currentTimeMillis();

		final Timer aStatsTimer = GlobalTimer.start("BAIndexLoader.stats");

		// The dictionary is built only here, after all quads were added, and is paired with the
		// index data.
		final BAIndex index = new BAIndex(mOptions,
		                                  data,
		                                  mDict.build(),
                                      mStatsFactory);

    aStatsTimer.stop();

		final long e = System.currentTimeMillis();

		LOGGER.debug("Memory Index Stats build time: {}ms", e - ss);

		LOGGER.debug("Memory Index build time: {}ms", e - s);
		// Persisting starts after the build time is logged, so the logged time leaves out writing.
		if (mPersist) {
      reporter.println("Memory Index set for persistence.  Now persisting bulk load contents");
			final Timer aSaveTimer = GlobalTimer.start("BAIndexLoader.write");
      index.persistNow(data);
			reporter.println("Persistence complete in " + FORMAT.format(aSaveTimer.stop()));
		}

		mTotalTimer.stop();

		return index;
	}

  /**
   * Builds one ternary index, then counts over it in a single pass to derive the binary, unary and
   * optional context indexes.
   */
  private class MultipleIndexCalc extends SingleTernaryIndexCalc {
    private final IndexOrder mBinaryOrder;
    private final IndexOrder mRevertedBinaryOrder;
    private final IndexOrder mUnaryOrder;
    private final IndexOrder mContextOrder;

    /**
     * Used by the POS and OSP tasks; it passes no context order, so those tasks never build a
     * context index.
     */
    private MultipleIndexCalc(Quad[] theQuads,
                              IndexOrder theOrder,
                              IndexOrder theBinaryOrder,
                              IndexOrder theRevertedBinaryOrder, IndexOrder theUnaryOrder) {
      this(theQuads, theOrder, theBinaryOrder, theRevertedBinaryOrder, theUnaryOrder, null);
    }

    private MultipleIndexCalc(Quad[] theQuads,
                              IndexOrder theOrder,
                              IndexOrder theBinaryOrder,
                              IndexOrder theRevertedBinaryOrder,
                              IndexOrder theUnaryOrder,
                              IndexOrder theContextOrder) {
      super(theQuads, theOrder);
      mBinaryOrder = theBinaryOrder;
      mRevertedBinaryOrder = theRevertedBinaryOrder;
      mUnaryOrder = theUnaryOrder;
      // The context order is kept only when the strategy includes C; a null here turns off the
      // context index in call().
      mContextOrder = mOptions.get(IndexOptions.INDEX_STRATEGY).contains(IndexOrder.C) ? theContextOrder : null;
    }

    @Override
    public Void call() {
      final MutableTernaryIndex aIndex = createTernaryIndex(mQuads, mOrder);

      // One pass over the ternary index gives every requested count; a null context order asks for
      // no context counts.
      final IndexCounterResult aCountResults = IndexCounters.countAll(aIndex, mBinaryOrder, mUnaryOrder, mContextOrder);

      final BinaryCount[] aBinaryCounts = Iterables.toArray(aCountResults.getBinaryCounts(), BinaryCount.class);
      // The first binary index is stored without sorting, so the counts are treated as already
      // ordered for mBinaryOrder; the flipped and reversed orders are sorted.
      createBinaryIndex(aBinaryCounts, mBinaryOrder, false);
      createBinaryIndex(aBinaryCounts, mBinaryOrder.flipContext(), true);
      createBinaryIndex(aBinaryCounts, mRevertedBinaryOrder, true);
      createBinaryIndex(aBinaryCounts, mRevertedBinaryOrder.flipContext(), true);

      final UnaryCount[] aUnaryCounts = Iterables.toArray(aCountResults.getUnaryCounts(), UnaryCount.class);
      // As with the binary counts, only the flipped unary order needs a sort.
      createUnaryIndex(aUnaryCounts, mUnaryOrder, false);
      createUnaryIndex(aUnaryCounts, mUnaryOrder.flipContext(), true);

      if (mContextOrder != null) {
        createContextIndex(Iterables.toArray(aCountResults.getContextCounts(), ContextCount.class));
      }

      return null;
    }
  }

  /**
   * Builds a single ternary index; call() returns null because the task is run only for what it
   * adds to mBuilder.
   */
  private class SingleTernaryIndexCalc implements Callable<Void> {

    protected final Quad[] mQuads;
    protected final IndexOrder mOrder;

    private SingleTernaryIndexCalc(Quad[] theQuads, IndexOrder theOrder) {
      mQuads = theQuads;
      mOrder = theOrder;
    }

    @Override
    public Void call() throws Exception {

      createTernaryIndex(mQuads, mOrder);

      return null;
    }
  }

  /**
   * Returns null when the order is not in INDEX_STRATEGY, so that order builds nothing; otherwise
   * the quads are sorted with the order's comparator and registered with mBuilder.
   */
  private MutableTernaryIndex createTernaryIndex(Quad[] theQuads, final IndexOrder theOrder) {

    if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(theOrder)) {
      return null;
    }

    Comparator<Quad> aComparator = IndexComparators.Quads.get(theOrder);
    SortedArray<Quad> theData = SortedArray.build(theQuads, aComparator).sort(aComparator);

    MutableTernaryIndex aIndex = mBuilder.ternary(theOrder, theData);
    return aIndex;
  }

  /**
   * As in the ternary case, orders outside INDEX_STRATEGY are skipped; with theSort false the
   * counts keep the order they came in.
   */
  private void createBinaryIndex(BinaryCount[] theQuads, IndexOrder theOrder, boolean theSort) {
    if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(theOrder)) {
      return;
    }

    Comparator<BinaryCount> aComparator = IndexComparators.Binary.get(theOrder);
    SortedArray<BinaryCount> theData = SortedArray.build(theQuads, aComparator);
    if (theSort) {
      theData = theData.sort(aComparator);
    }
    mBuilder.binary(theOrder, theData);
  }

  private void createUnaryIndex(UnaryCount[] theTriples, IndexOrder theOrder, boolean theSort) {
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

  /**
   * Context counts are wrapped with their comparator but never sorted here.
   */
  private void createContextIndex(ContextCount[] theCounts) {
    if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(IndexOrder.C)) {
      return;
    }
    Comparator<ContextCount> aComparator = IndexComparators.Contexts.get();
    SortedArray<ContextCount> aIndex = SortedArray.build(theCounts, aComparator);
    mBuilder.context(aIndex);
  }
}
