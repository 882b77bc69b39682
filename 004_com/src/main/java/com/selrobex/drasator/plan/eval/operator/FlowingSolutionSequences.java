/*
 * Builds solution sequences and tables that start in heap memory and, once the memory manager
 * reports usage at or above USAGE_THRESHOLD, copy everything collected so far into an off-heap
 * store and then into a disk store, adding the remaining solutions there. The static factory
 * methods each pick one concrete builder (plain, ordered or sorted sequence, or keyed or distinct
 * table), and each of these supplies the three storage-specific builders.
 * FlowingAcrossStorageBuilder holds the active store and migrates it from add.
 * AlertGracefullyFlowAcrossStorageBuilder listens to the MemoryManager singleton and sets a
 * low-memory flag, shared by all its instances, which add checks before each solution. Subclass
 * constructors assign their fields before calling init, because init asks them for the first
 * builder.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Memory;
import com.selrobex.common.memory.MemoryManager;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.common.memory.NotEnoughMemoryException;
import com.selrobex.common.memory.OffHeap;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.HeapAllocationTrackingBuilder;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;
import com.selrobex.drasator.plan.eval.operator.util.ArraySolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.DiskSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.DiskSolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LongSetFilter;
import com.selrobex.drasator.plan.eval.operator.util.OffHeapOrderableSolutionSequenceBuilder;
import com.selrobex.drasator.plan.eval.operator.util.OffHeapSolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.OrderByComparator;
import com.selrobex.drasator.plan.eval.operator.util.OrderedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.SortedDiskSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.SortedUnsafeSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.UnsafeSolutionSequence;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class which provides implementations of {@link SolutionSequence} and {@link SolutionTable} which flow from in-memory to in off-heap (direct system memory)
 * to on-disk implementations when available memory is low.
 */
public final class FlowingSolutionSequences {

	/**
	 * The percentage of memory usage over which solution flow techniques will kick in.
	 */
	private static final float USAGE_THRESHOLD = .95f;

	static {
		// Setup our desired Memory Manager threshold
		MemoryManager.Instance.setUsageThreshold(USAGE_THRESHOLD);
	}

	/**
	 * Throwing here stops the class from being instantiated even through reflection.
	 */
	private FlowingSolutionSequences() {
		throw new AssertionError();
	}

	/**
	 * The three tiers, in the order data flows between them; init and add switch on the current
	 * tier.
	 */
	public enum Storage {
		Memory,
		OffHeap,
		Disk
	}

	/**
	 * Returns a SolutionSequence builder which will automatically switch to alternative (less performant) storage techniques
	 * when storing the solutions in memory becomes too much. However, this builder <b>does not</b> collate the results of those
	 * data stores, and only one backing data store will be used at any given time.
	 */
	public static SolutionSequence.Builder sequence(SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
		// Uses the system memory pool as the off-heap store for the plain overload.
		return sequence(MemoryPools.system(), theFactory, theVariables, theCanceller);
	}

	public static SolutionSequence.Builder sequence(MemoryPool theOffHeapPool, SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
		// A null heap pool and NO_ALLOCATION make memoryBuilder return an untracked linked
		// sequence builder.
		return new FlowingSequenceBuilder(null, theOffHeapPool, FlowingSequenceBuilder.NO_ALLOCATION, theFactory, theVariables, theCanceller);
	}

	/**
	 * Returns a SolutionTable builder which will automatically switch to alternative (less performant) storage techniques
	 * when storing the solutions in memory becomes too much.
	 *
	 * In order to switch storage techniques, the full intermediate results are migrated across the underlying storage implementations.
	 */
	public static SolutionTable.SolutionTableBuilder table(int[] theKeys, SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
		// A non-null key array gives a lookup table on those keys at every tier, while distinct
		// below passes null keys.
		return new TableBuilder(theKeys, MemoryPools.system(), theFactory, theVariables, theCanceller);
	}

	public static SolutionTable.SolutionTableBuilder distinct(SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
		// Null keys make each tier's builder a distinct-table builder.
		return new TableBuilder(null, MemoryPools.system(), theFactory, theVariables, theCanceller);
	}

	public static FlowingOrderedSequenceBuilder ordered(MappingDictionary theDict, List<OrderBy> theOrder, boolean theDupes, SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
		// theDupes is only consulted when the ordered builder reaches the disk tier.
		return new FlowingOrderedSequenceBuilder(MemoryPools.system(), theDict, theOrder, theDupes, theFactory, theVariables, theCanceller);
	}

	public static SolutionSequence.SortedBuilder sorted(SolutionComparator theComparator, boolean theHasDupes, SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
		// theHasDupes is likewise only passed on to the disk tier.
		return new SortedSequenceBuilder(theHasDupes, theComparator, MemoryPools.system(), theFactory, theVariables, theCanceller);
	}

	/**
	 * Create a distinct solutions filter factory for the given storage. Off-heap and disk storage use the given suppliers,
	 * any other storage uses an in-memory factory backed by the off-heap supplier.
	 */
	public static FlowingDistinctSolutionsFilterFactory createDistinctSolutionsFilterFactory(Storage theStorage,
			Supplier<? extends FlowingDistinctSolutionsFilterFactory> theOffHeapSolutionsFilterFactory,
			Supplier<? extends FlowingDistinctSolutionsFilterFactory> theDiskSolutionsFilterFactory) {

		// A null theStorage makes the switch throw NullPointerException; Memory falls to the
		// default branch.
		final FlowingDistinctSolutionsFilterFactory aFlowingFilterFactory;
		switch (theStorage) {
			case OffHeap:
				aFlowingFilterFactory = theOffHeapSolutionsFilterFactory.get();
				break;
			case Disk:
				aFlowingFilterFactory = theDiskSolutionsFilterFactory.get();
				break;
			default:
				// The in-memory factory keeps the off-heap supplier so it has a next tier to move
				// to.
				aFlowingFilterFactory = new MemoryDistinctSolutionsFilterFactory(theOffHeapSolutionsFilterFactory);
				break;
		}

		return aFlowingFilterFactory;
	}

	/**
	 * Create a distinct longs filter factory for the given storage. Off-heap and disk storage use the given suppliers,
	 * any other storage uses a flowing long set filter backed by the off-heap supplier.
	 */
	public static FlowingDistinctLongsFilterFactory createDistinctLongsFilterFactory(Storage theStorage,
			Supplier<? extends FlowingDistinctLongsFilterFactory> theOffHeapLongsFilterFactory,
			Supplier<? extends FlowingDistinctLongsFilterFactory> theDiskLongsFilterFactory) {

		final FlowingDistinctLongsFilterFactory aFlowingFilterFactory;
		switch (theStorage) {
			case OffHeap:
				aFlowingFilterFactory = theOffHeapLongsFilterFactory.get();
				break;
			case Disk:
				aFlowingFilterFactory = theDiskLongsFilterFactory.get();
				break;
			default:
				// Memory storage again takes the default branch and keeps the off-heap supplier as
				// its next tier.
				aFlowingFilterFactory = LongSetFilter.flowingFactory(theOffHeapLongsFilterFactory);
				break;
		}

		return aFlowingFilterFactory;
	}

	/**
	 * Unordered sequence: a linked sequence in memory, an unsafe serialized sequence off-heap and
	 * a temp-directory sequence on disk.
	 */
	private static final class FlowingSequenceBuilder extends AlertGracefullyFlowAcrossStorageBuilder<CopyingSolutionSequenceBuilders.SequenceBuilder, CopyingSolutionSequenceBuilders.IterableSequenceBuilder, SolutionSequence> implements SolutionSequence.Builder {
		/**
		 * Sentinel size meaning no heap allocation tracking; any other value, including 0, turns
		 * tracking on.
		 */
		private static final long NO_ALLOCATION = -1;

		private final MemoryPool mMemoryPool;
		private final MemoryPool mHeapPool;
		private final long mHeapAllocationSize;

		protected FlowingSequenceBuilder(MemoryPool theHeapPool, MemoryPool theMemoryPool, long theSize,
				SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
			super(theFactory, theVariables, theCanceller);

			mMemoryPool = theMemoryPool;
			mHeapPool = theHeapPool;
			mHeapAllocationSize = theSize;

			// Called only after the fields are set, since init calls memoryBuilder, which reads
			// mHeapAllocationSize and mHeapPool.
			init();
		}

		@Override
		protected IterableSolutionSequenceBuilder memoryBuilder() {
			// With a size other than -1, the linked builder is wrapped so its growth is charged to
			// mHeapPool; main passes 0 with an accurate heap pool.
			return mHeapAllocationSize != NO_ALLOCATION?
			       new HeapAllocationTrackingBuilder(LinkedSolutionSequence.builder(), mHeapPool, mHeapAllocationSize)
			                                           :
			       LinkedSolutionSequence.builder();
		}

		@Override
		protected CopyingSolutionSequenceBuilders.IterableSequenceBuilder offHeapBuilder() {
			return UnsafeSolutionSequence.builder(mMemoryPool, getSolutionFactory().createSolutionSerializer());
		}

		@Override
		protected CopyingSolutionSequenceBuilders.SequenceBuilder diskBuilder() {
			// Each call creates a new temp directory, so every flow to disk writes to a directory
			// of its own.
			return DiskSolutionSequence.builder(Files.createTempDir(), getSolutionFactory().createSolutionSerializer());
		}
	}

	/**
	 * Holds a single active store and replaces it with the next tier's builder when add decides to
	 * flow; subclasses decide when through shouldFlow.
	 */
	public abstract static class FlowingAcrossStorageBuilder<Builder extends CopyingSolutionSequenceBuilders.SequenceBuilder, IterableBuilder extends CopyingSolutionSequenceBuilders.IterableSequenceBuilder, Sequence extends SolutionSequence> {

		static final Logger LOGGER = LoggerFactory.getLogger(FlowingAcrossStorageBuilder.class);

		/**
		 * The only store solutions are added to; null until init runs, and replaced on each flow.
		 */
		protected SolutionSequence.Builder mCurrentBuilder;
		/**
		 * Tier of mCurrentBuilder; the short constructor starts at Memory, and it changes only
		 * after a copy has succeeded.
		 */
		protected Storage mStorage;
		protected boolean mClosed   = false;
		protected boolean mBuilt    = false;

		private final SolutionFactory<?> mFactory;

		protected final Collection<Integer> mVariables;
		protected final Canceller           mCanceller;

		FlowingAcrossStorageBuilder(SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
			this(Storage.Memory, theFactory, theVariables, theCanceller);
		}

		FlowingAcrossStorageBuilder(Storage theStorage, SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
			mStorage = theStorage;
			mFactory = theFactory;
			mVariables = theVariables;
			mCanceller = theCanceller;
		}

		/**
		 * Narrows the factory to this builder's variables on every call; the off-heap and disk
		 * tiers build their serializers from it.
		 */
		protected SolutionFactory<?> getSolutionFactory() {
			return mFactory.variables(mVariables);
		}

		public long size() {
			// Delegates to the active store, so after a flow it reports whatever that store now
			// holds.
			return mCurrentBuilder.size();
		}

		protected abstract IterableSolutionSequenceBuilder memoryBuilder();

		protected abstract IterableBuilder offHeapBuilder();

		protected abstract Builder diskBuilder();

		protected abstract boolean shouldFlow(Solution theSolution);

		public Sequence build() throws OperatorException {
			// With no builder ever created the result is the shared empty sequence, cast to the
			// subclass's sequence type.
			Sequence aSequence = mCurrentBuilder == null ? (Sequence) SolutionSequences.empty() : (Sequence) mCurrentBuilder.build();
			mBuilt = true;
			return aSequence;
		}

		/**
		 * Guarded by mClosed, so repeated calls close the store and run onClose once.
		 */
		public void close() throws OperatorException {
			if (!mClosed) {
				if (mCurrentBuilder != null) {
					mCurrentBuilder.close();
				}
				mClosed = true;
				onClose();
			}
		}

		/**
		 * Hook run once after the store is closed; the alerting subclass removes its memory
		 * listener here.
		 */
		protected void onClose() {
		}

		/**
		 * Picks the first store from mStorage; the alerting subclass overrides this and always
		 * starts in memory.
		 */
		protected void init() {
			switch (mStorage) {
				case OffHeap:
					mCurrentBuilder = offHeapBuilder();
					break;
				case Disk:
					mCurrentBuilder = diskBuilder();
					break;
				case Memory:
					mCurrentBuilder = memoryBuilder();
					break;
			}

		}

		public boolean add(Solution theSolution) {
			// Lazily creates the store if no constructor called init.
			if (mCurrentBuilder == null) {
				init();
			}

			try {
				// The flow happens before the add, so the solution that triggered it goes into the
				// new store.
				if (shouldFlow(theSolution)) {
					LOGGER.debug("Flowing from {} to next storage", mStorage);
					// There is no Disk case, so a builder already on disk stays there even while
					// shouldFlow keeps returning true.
					switch (mStorage) {
						case OffHeap:
							flowToDisk();
							break;
						case Memory:
							flowOffHeap();
							break;
					}
				}

				return mCurrentBuilder.add(theSolution);
			} catch (NotEnoughMemoryException e) {
				// Running out of memory while flowing or adding skips the off-heap tier entirely;
				// the solution is then added once more to the new disk store.
				flowToDisk();

				return mCurrentBuilder.add(theSolution);
			}
		}

		/**
		 * mStorage is updated only after flowToNext returns, so a failed copy leaves both the
		 * store and its tier unchanged.
		 */
		public void flowOffHeap() throws OperatorException {
			LOGGER.debug("Flowing results from main memory off the heap into direct system memory");
			flowToNext(offHeapBuilder());
			mStorage = Storage.OffHeap;
		}

		/**
		 * Used both as the next step after off-heap and as the fallback after a
		 * NotEnoughMemoryException.
		 */
		private void flowToDisk() throws OperatorException {
			LOGGER.debug("Flowing results from memory onto the disk");
			flowToNext(diskBuilder());
			mStorage = Storage.Disk;
		}

		/**
		 * Copies every solution of the previous store into the next one, checking mCanceller while
		 * it runs.
		 */
		protected void copyFromPrevious(IterableSolutionSequenceBuilder thePrevious, CopyingSolutionSequenceBuilders.SequenceBuilder theNext) throws OperatorException {
			theNext.copyFrom(thePrevious, mCanceller);
		}

		/**
		 * For example, with 1000 solutions in memory, the off-heap builder receives copies of all
		 * of them, becomes current, and the memory builder is closed in the finally block; if the
		 * copy fails, the new builder is closed and the old one stays current.
		 */
		private void flowToNext(CopyingSolutionSequenceBuilders.SequenceBuilder theNextBuilder) throws OperatorException {

			SolutionSequence.Builder aPreviousBuilder = mCurrentBuilder;
			boolean aClosePrevious = true;
			try {
				// The cast requires the current store to be iterable, which the memory and
				// off-heap builder types declare.
				copyFromPrevious((IterableSolutionSequenceBuilder) mCurrentBuilder, theNextBuilder);
				mCurrentBuilder = theNextBuilder;
			}
			catch(OperatorException e) {
				// The previous store is still current and must stay open, so only the half-filled
				// new builder is discarded.
				aClosePrevious = false;
				theNextBuilder.close();
				throw e;
			}
			catch(NotEnoughMemoryException theNEM) {
				// If we are out of memory while building our new storage don't close the previous one, it is still the current builder
				aClosePrevious = false;
				theNextBuilder.close();
				throw theNEM;
			}
			finally {
				// Closing the previous store happens only after a successful switch; its failure
				// is reported as an OperatorException.
				try {
					if (aClosePrevious) {
						aPreviousBuilder.close();
					}
				} catch (Exception e) {
					// OperatorException is rethrown unchanged and any other exception is wrapped
					// in one.
					Throwables.propagateIfInstanceOf(e, OperatorException.class);
					throw new OperatorException(e);
				}
			}
		}
	}

	/**
	 * Flows on memory-manager alerts instead of on a per-solution test: the callback only records
	 * a flag, and the copy happens on the next add in the adding thread.
	 */
	public abstract static class AlertGracefullyFlowAcrossStorageBuilder<Builder extends CopyingSolutionSequenceBuilders.SequenceBuilder, IterableBuilder extends CopyingSolutionSequenceBuilders.IterableSequenceBuilder, Sequence extends SolutionSequence> extends FlowingAcrossStorageBuilder<Builder, IterableBuilder, Sequence> implements MemoryManager.MemoryListener {

		/**
		 * Static, so a single alert makes every open builder of this kind flow on its next add; it
		 * is cleared only when init or lowMemory sees usage below the threshold.
		 */
		private static volatile boolean mLowMemory = false;

		AlertGracefullyFlowAcrossStorageBuilder(SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
			super(theFactory, theVariables, theCanceller);
		}

		/**
		 * Final and ignores mStorage: every builder starts in memory and moves off-heap at once if
		 * the shared flag survives the recheck below.
		 */
		@Override
		protected final void init() {
			mCurrentBuilder = memoryBuilder();

			// Rechecks a stale flag, e.g. usage 0.90 is below 0.95, so the flag is cleared and the
			// new builder stays in memory.
			if (mLowMemory) {
				float aUsage = MemoryManager.Instance.getUsage();
				if (aUsage < USAGE_THRESHOLD) {
					mLowMemory = false;
					LOGGER.debug("No longer in low memory situation, clearing status");
				}
			}

			if (mLowMemory) {
				LOGGER.debug("Starting collation of results in a low memory situation (Usage: {}), moving immediately off-heap.", MemoryManager.Instance.getUsage());
				flowOffHeap();
			}

			// Registered after the first store exists; onClose removes this registration.
			MemoryManager.Instance.addListener(this);
		}

		@Override
		protected void onClose() {
			MemoryManager.Instance.removeListener(this);
		}

		/**
		 * Ignores the reported usage and maximum and reads the manager's usage fraction: at 0.96
		 * the flag is set, at 0.94 it is cleared and nothing flows.
		 */
		public void lowMemory(long theUsage, long theMax) {
			float aUsage = MemoryManager.Instance.getUsage();
			if (aUsage < USAGE_THRESHOLD) {
				mLowMemory = false;
				LOGGER.debug("No longer in a low-memory environment, current usage is at {}.", aUsage);
				return;
			}
			else {
				mLowMemory = true;
			}
			LOGGER.debug("Low memory detected.  Flow from {} to next storage on next result.", mStorage);
		}

		@Override
		protected boolean shouldFlow(Solution theNextSolutionToAdd) {
			return mLowMemory;
		}
	}

	/**
	 * Ordered sequence: an ordered in-memory sequence, an orderable off-heap builder, and a sorted
	 * disk sequence whose comparator is built from the same ordering and dictionary.
	 */
	private static final class FlowingOrderedSequenceBuilder extends AlertGracefullyFlowAcrossStorageBuilder<CopyingSolutionSequenceBuilders.SequenceBuilder, CopyingSolutionSequenceBuilders.IterableSequenceBuilder, SolutionSequence> implements SolutionSequence.Builder {
		private final MemoryPool mMemoryPool;
		private final MappingDictionary mMappingDictionary;
		private final List<OrderBy> mOrdering;
		private final boolean mDuplicates;

		protected FlowingOrderedSequenceBuilder(MemoryPool theMemoryPool, MappingDictionary theDictionary, List<OrderBy> theOrdering, boolean theDuplicates,
				SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
			super(theFactory, theVariables, theCanceller);
			mMemoryPool = theMemoryPool;
			mMappingDictionary = theDictionary;
			mDuplicates = theDuplicates;
			mOrdering = theOrdering;
			init();
		}

		@Override
		protected IterableSolutionSequenceBuilder memoryBuilder() {
			return OrderedSolutionSequence.builder(mMappingDictionary, mOrdering);
		}

		@Override
		protected CopyingSolutionSequenceBuilders.IterableSequenceBuilder offHeapBuilder() {
			return new OffHeapOrderableSolutionSequenceBuilder(mMappingDictionary, mOrdering, mMemoryPool, getSolutionFactory().createSolutionSerializer());
		}

		@Override
		protected CopyingSolutionSequenceBuilders.SequenceBuilder diskBuilder() {
			return SortedDiskSolutionSequence.builder(new OrderByComparator(mOrdering, mMappingDictionary), mDuplicates, getSolutionFactory(), mVariables);
		}
	}

	/**
	 * Sorted sequence: an array in memory, a sorted unsafe sequence off-heap and a sorted disk
	 * sequence, all using the same comparator.
	 */
	private static final class SortedSequenceBuilder extends AlertGracefullyFlowAcrossStorageBuilder<CopyingSolutionSequenceBuilders.SortedSequenceBuilder, CopyingSolutionSequenceBuilders.IterableSortedSequenceBuilder, SolutionSequence.SortedSolutionSequence> implements SolutionSequence.SortedBuilder {
		private final SolutionComparator mSolutionComparator;
		private final boolean mHasDuplicates;
		private final MemoryPool mMemoryPool;
		public SortedSequenceBuilder(boolean theHasDuplicates, SolutionComparator theSolutionComparator, MemoryPool theMemoryPool, SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
			super(theFactory, theVariables, theCanceller);

			// Fails with IllegalArgumentException before any store is created unless the pool is a
			// direct-memory pool.
			Preconditions.checkArgument(theMemoryPool.getType() == MemoryPool.Type.Direct);

			mHasDuplicates = theHasDuplicates;
			mSolutionComparator = theSolutionComparator;
			mMemoryPool = theMemoryPool;
			init();
		}

		@Override
		protected CopyingSolutionSequenceBuilders.IterableSortedSequenceBuilder memoryBuilder() {
			return ArraySolutionSequence.builder(mSolutionComparator);
		}

		@Override
		protected CopyingSolutionSequenceBuilders.IterableSortedSequenceBuilder offHeapBuilder() {
			return SortedUnsafeSolutionSequence.builder(mMemoryPool, mSolutionComparator, getSolutionFactory().createSolutionSerializer());
		}

		@Override
		protected CopyingSolutionSequenceBuilders.SortedSequenceBuilder diskBuilder() {
			return SortedDiskSolutionSequence.builder(mSolutionComparator, mHasDuplicates, getSolutionFactory(), mVariables);
		}
	}

	/**
	 * Builds a keyed lookup table, or a distinct table when the keys are null, at each of the
	 * three tiers.
	 */
	private static final class TableBuilder extends AlertGracefullyFlowAcrossStorageBuilder<CopyingSolutionSequenceBuilders.TableBuilder, CopyingSolutionSequenceBuilders.IterableTableBuilder, SolutionTable> implements SolutionTable.SolutionTableBuilder {

		private final int[] mKeys;
		private final MemoryPool mMemoryPool;

		public TableBuilder(int[] theKeys, MemoryPool theMemoryPool, SolutionFactory<?> theFactory, Collection<Integer> theVariables, Canceller theCanceller) {
			super(theFactory, theVariables, theCanceller);

			Preconditions.checkArgument(theMemoryPool.getType() == MemoryPool.Type.Direct);

			mKeys = theKeys;
			mMemoryPool = theMemoryPool;

			init();
		}

		@Override
		protected CopyingSolutionSequenceBuilders.IterableTableBuilder memoryBuilder() {
			if (mKeys == null) {
				// The factory's product is cast to the iterable table builder so that flowToNext
				// can copy out of it.
				return (CopyingSolutionSequenceBuilders.IterableTableBuilder) LinkedSolutionLookupTable.distinctFactory().get();
			}
			else {
				return (CopyingSolutionSequenceBuilders.IterableTableBuilder) LinkedSolutionLookupTable.simpleFactory(mKeys).get();
			}
		}

		@Override
		protected CopyingSolutionSequenceBuilders.IterableTableBuilder offHeapBuilder() {
			if (mKeys == null) {
				return OffHeapSolutionTable.distinctBuilder(mMemoryPool, getSolutionFactory());
			}
			else {
				return OffHeapSolutionTable.builder(mMemoryPool, getSolutionFactory(), mKeys);
			}
		}

		@Override
		protected CopyingSolutionSequenceBuilders.TableBuilder diskBuilder() {
			// A new temp directory for each disk table builder.
			final File aDir = FlowingSolutionSequences.createTempDir();
			if (mKeys == null) {
				return DiskSolutionTable.distinctBuilder(aDir, getSolutionFactory().createSolutionSerializer());
			}
			else {
				return DiskSolutionTable.builder(aDir, mKeys, getSolutionFactory().createSolutionSerializer());
			}
		}
	}

	/**
	 * Creates the temp directories used by the disk table builders.
	 */
	private static File createTempDir() {
		return Files.createTempDir();
	}

	/**
	 * Manual driver that fills a heap-tracked builder with 1,200,000 new 10-variable solutions
	 * while an off-heap monitor runs, printing heap usage as it goes.
	 */
	public static void main(String[] theArgs) throws Exception {
		SolutionFactory<?> aSolnFactory = new ArraySolutionFactory().size(10);

		// A size of 0 with an accurate heap pool makes the memory tier a
		// HeapAllocationTrackingBuilder; the canceller never cancels.
		final FlowingSequenceBuilder aBuilder = new FlowingSequenceBuilder(MemoryPools.heapAccurate(), OffHeap.system(), 0, aSolnFactory, IntStream.range(0, 10).boxed().collect(Collectors.toList()), () -> false);

		// Only the manager's threshold is lowered to 0.8; the checks in init and lowMemory still
		// compare against USAGE_THRESHOLD.
		MemoryManager.Instance.setUsageThreshold(.8f);
		MemoryManager.Instance.addListener(aBuilder);

		// Samples off-heap usage at once and then every 100 ms on the scheduled executor.
		MemoryManager.Instance.scheduleOffHeapMonitor(DrasatorExecutor.scheduled(), 0, 100, TimeUnit.MILLISECONDS);

		long aCount = 0;

		do {
			aBuilder.add(aSolnFactory.newSolution());

			aCount++;

			// Every 10,000 additions, prints usage and pauses 5 ms so the monitor can run between
			// bursts.
			if(aCount % 10000 == 0) {
				// The escape character is concatenated in front of the heap usage text.
				System.err.println('\033' + Memory.heapUsage());
				Uninterruptibles.sleepUninterruptibly(5, TimeUnit.MILLISECONDS);
			}
		} while (aCount != 1200000L);

		// Stops both executors before closing the builder, which releases its store and removes
		// its listener.
		DrasatorExecutor.get().shutdown();
		DrasatorExecutor.scheduled().shutdown();

		aBuilder.close();
	}
}
