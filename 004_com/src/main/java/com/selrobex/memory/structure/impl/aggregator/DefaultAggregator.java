package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Aggregator;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.assembler.SingleIteratorAggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.SegmentedDiskOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.SegmentedStorageOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.SpillingDumpDiskOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.StorageOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorDiskTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorPKStorageSegmentedTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.secondary.MultiSKResultTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.secondary.SingleSKDiskResultTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.secondary.SingleSKResultTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableDiskMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.HashTableUtil;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * Accepts input tapes, aggregates it and may emit it sorted with absence of duplicates.
 */
public final class DefaultAggregator extends BaseConventionalAggregator {

	/**
	 * AGGREGATION accepts input. ITERATION marks the single allowed non-dumping iteration. DUMPED
	 * means the results live only in mResultArray.
	 */
	enum State {
		AGGREGATION,
		ITERATION,
		DUMPED
	}

	private AggregationPolicy mAggregationPolicy;

	private final SecondaryKeyAggregator mSkAggregator;

	private final ConventionalHashTableTapeIterator mSkDiskResultAggregatorTapeIterator;
	private final ConventionalHashTableTapeIterator mSkMemoryResultAggregatorTapeIterator;
	private final ConventionalHashTableTapeIterator mMultiStrategySKResultAggregatorTapeIterator;

	private final AggregatorOutputCollector mSpillingDumpDiskOutputCollector;
	private final AggregatorOutputCollector mSpillingDumpStorageOutputCollector;
	private final AggregatorOutputCollector mSpillingSecondaryDiskOutputCollector;
	private final AggregatorOutputCollector mSpillingSecondaryStorageOutputCollector;
	private final AggregatorOutputCollector mSpillingSecondaryDumpDiskOutputCollector;

	private final AggregatorResultStorage mResultArray;
	private final AggregatorResultStorage mSKSegmentedInputStorage;

	private DefaultFileReader mSkDiskSpillingReader;

	private final AggregatorAssembler mSKAssembler;

	// Aggregator output
	private final DefaultFileWriter mSKDiskDataBlocksWriter;

	private final ConventionalSegmentedTapeIterator mPKDiskAggregatorMainIterator;
	private final ConventionalSegmentedTapeIterator mPKMemoryAggregatorMainIterator;

	private final ObjectSupplier<AggregationPolicy> mAggregationPolicyObjectSupplier = new ObjectSupplier<>();

	/**
	 * This byte counter is shared by the dump and segmented disk collectors and is reset before
	 * each use.
	 */
	private final MutableLong mDumpedBytesCount = new MutableLong(0);

	private State mState = State.AGGREGATION;

	/**
	 * Creates an aggregator with specified size of memory.
	 * Aggregated keys uniqueness and functor should be set explicitly.
	 * @param theSpillingBufferSize size of a memory spilling buffer
	 * @param theMemoryContext the memory context that will be used to create underlying memory block chain
	 * @param theMemoryTypeUsageStrategy the strategy that specifies which type of memory is used by object creating by the factory
	 * @param theComparator comparator
	 */
	public DefaultAggregator(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, Comparator theComparator) {
		// Public constructors pass no collection factory, and where no estimate is given,
		// DUMMY_INDEX is used as both key counts.
		this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy,
				theComparator, null, Utilities.DUMMY_INDEX, Utilities.DUMMY_INDEX, OperationTracker.DEFAULT);
	}

	/**
	 * Creates an aggregator with specified size of memory.
	 * Aggregated keys uniqueness and functor should be set explicitly.
	 * Optimized for a specified keys count.
	 * @param theSpillingBufferSize size of a memory spilling buffer.
	 * @param theMemoryContext the memory context that will be used to create underlying memory block chain.
	 * @param theMemoryTypeUsageStrategy the strategy that specifies which type of memory is used by object creating by the factory
	 * @param theComparator comparator.
	 * @param theEstimatedKeysCount number of keys will be added into the aggregator.
	 *                              WARNING: if the actual keys count exceeds this parameter, the performance might be low.
	 * @param theSKEstimatedKeysCount secondary keys count. The same as theEstimatedKeysCount.
	 */
	public DefaultAggregator(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, Comparator theComparator, int theEstimatedKeysCount, int theSKEstimatedKeysCount) {
		this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy,
				theComparator, null, theEstimatedKeysCount, theSKEstimatedKeysCount, OperationTracker.DEFAULT);
	}

	/**
	 * Creates an aggregator with specified size of memory.
	 * Aggregated keys uniqueness and functor should be set explicitly.
	 * @param theSpillingBufferSize - size of a memory spilling buffer
	 * @param theMemoryContext the memory context that will be used to create underlying memory block chain
	 * @param theMemoryTypeUsageStrategy the strategy that specifies which type of memory is used by object creating by the factory
	 * @param theComparator - comparator (@see Comparator and EmptyComparator)
	 * @param theOperationTracker - the operation tracker is responsible for operations registration (aggregation, async reading ect)
	 */
	public DefaultAggregator(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, Comparator theComparator, OperationTracker theOperationTracker) {
		this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theComparator, null, Utilities.DUMMY_INDEX, Utilities.DUMMY_INDEX, theOperationTracker);
	}

	/**
	 * Creates an aggregator with specified size of memory.
	 * Aggregated keys uniqueness and functor should be set explicitly.
	 * Optimized for a specified keys count.
	 * @param theSpillingBufferSize - size of a memory spilling buffer.
	 * @param theMemoryContext the memory context that will be used to create underlying memory block chain.
	 * @param theMemoryTypeUsageStrategy the strategy that specifies which type of memory is used by object creating by the factory
	 * @param theComparator - comparator (@see Comparator and EmptyComparator).
	 * @param theEstimatedKeysCount - number of keys will be added into the aggregator.
	 *                              WARNING: if the actual keys count exceeds this parameter, the performance might be low.
	 * @param theSKEstimatedKeysCount - same as theEstimatedKeysCount.
	 * @param theOperationTracker - the tracker is responsible for operations registration (aggregation, async reading ect).
	 */
	public DefaultAggregator(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, Comparator theComparator,
							 int theEstimatedKeysCount, int theSKEstimatedKeysCount, OperationTracker theOperationTracker) {
		this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theComparator, null,
				theEstimatedKeysCount, theSKEstimatedKeysCount, theOperationTracker);
	}

	DefaultAggregator(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, Comparator theComparator, CollectionFactory<Aggregator> theCollectionFactory,
					  int theEstimatedKeysCount, int theSKEstimatedKeysCount, OperationTracker theOperationTracker) {

		// The partition count is derived from the estimated primary key count.
		super(theSpillingBufferSize, theMemoryContext, HashTableUtil.calculatePartitionCount(theMemoryContext, theMemoryTypeUsageStrategy, theEstimatedKeysCount, 16), theMemoryTypeUsageStrategy, theComparator, theCollectionFactory, theOperationTracker);

		mSKAssembler = createSingleIteratorAssembler(theMemoryContext);

		// The secondary aggregator sizes its partitions from its own key estimate.
		mSkAggregator = createSKAggregator(theSpillingBufferSize, theMemoryContext, HashTableUtil.calculatePartitionCount(theMemoryContext, theMemoryTypeUsageStrategy, theSKEstimatedKeysCount, 16), theMemoryTypeUsageStrategy, theOperationTracker);

		mSpillingDumpDiskOutputCollector = createSpillingDumpDiskOutputCollector(mDumpedBytesCount, theOperationTracker);

		// This writer holds secondary dumps separately from the base writer used for primary
		// spills.
		mSKDiskDataBlocksWriter = new DefaultFileWriter(theSpillingBufferSize, theMemoryContext.isUseBigEndian(), theMemoryContext.getMaxSpillingFileLength());

		// This collector writes through the secondary writer but shares the byte counter.
		mSpillingSecondaryDumpDiskOutputCollector = createSpillingDumpDiskOutputCollector(mSKDiskDataBlocksWriter, mDumpedBytesCount, theOperationTracker);

		// The reader must exist before the disk iterators that read through it.
		mSkDiskSpillingReader = new DefaultFileReader(theSpillingBufferSize, theMemoryContext.isUseBigEndian());

		// The main iterators must be built before the result iterators that wrap them, and the
		// assembler before both.
		mPKDiskAggregatorMainIterator = createSKDiskAggregatorIterator();
		mSkDiskResultAggregatorTapeIterator = createSKDiskResultIterator();

		mPKMemoryAggregatorMainIterator = createMemoryAggregatorIterator(theMemoryContext);
		mSkMemoryResultAggregatorTapeIterator = createSKMemoryResultIterator();

		mResultArray = new AggregatorResultStorage(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);

		mSKSegmentedInputStorage = new AggregatorResultStorage(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);

		final ConventionalSegmentedTapeIterator aSegmentedIterator = new AggregatorPKStorageSegmentedTapeIterator(mSKSegmentedInputStorage);

		// This iterator takes the shared policy supplier and reads the segmented storage filled by
		// multiStrategySecondaryIterator.
		mMultiStrategySKResultAggregatorTapeIterator = new MultiSKResultTapeIterator(mMemoryContext, mSkAggregator, aSegmentedIterator, mAggregationPolicyObjectSupplier, mMemoryBlockChainFactory);

		mSpillingDumpStorageOutputCollector = new StorageOutputCollector(mResultArray);

		mSpillingSecondaryStorageOutputCollector = new SegmentedStorageOutputCollector(mSKSegmentedInputStorage, theMemoryContext);

		// Segmented secondary spills go through the base writer, not mSKDiskDataBlocksWriter.
		mSpillingSecondaryDiskOutputCollector = new SegmentedDiskOutputCollector(mDiskDataBlocksWriter, mDumpedBytesCount, theOperationTracker);

		// The comparator is set last, after every field is initialised.
		setComparator(theComparator);
	}

	/**
	 * {@inheritDoc}
	 * Key uniqueness is derived from the functor: it is set for an associative functor and unset otherwise.
	 * A functor cannot be used together with a secondary aggregation policy.
	 * @param theFunctor - functor
	 */
	@Override
	public void setFunctor(Functor theFunctor, long theValuePosition) {
		// A null functor means keys are not unique. Validation runs before anything is changed, so
		// a rejected functor leaves the previous settings in place.
		final boolean aUniqueness = theFunctor != null && theFunctor.isAssociative();
		validateKeyUniquenessAndFunctorCompatibility(aUniqueness, theFunctor);
		super.setFunctor(theFunctor, theValuePosition);
		super.aggregateUniqueKeys(aUniqueness);
	}

	@Override
	public void aggregateUniqueKeys(boolean theKeyUniqueness) {
		// An associative functor forces uniqueness on and ignores the argument. Validating with
		// true still rejects this when a secondary policy is present.
		if (mFunctor!= null && mFunctor.isAssociative()) {
			validateKeyUniquenessAndFunctorCompatibility(true, mFunctor);
			super.aggregateUniqueKeys(true);
		} else {
			validateKeyUniquenessAndFunctorCompatibility(theKeyUniqueness, mFunctor);
			super.aggregateUniqueKeys(theKeyUniqueness);
		}
	}

	@Override
	public TapeIterator getTapeIterator(boolean theDump) {
		// Once dumped, the primary memory has already been freed, so every later call, whatever
		// theDump says, returns a fresh iterator over the stored result array.
		if (mState == State.DUMPED) {
			return mResultArray.getTapeIterator();
		} else if (theDump) {
			// The order matters: the dump reads the data block chain and partitions, so they can
			// be disposed only afterwards. The state turns DUMPED only after all steps succeed, so
			// a failed dump leaves the previous state in place.
			dumpAggregationResults();
			disposeMemory();
			mResultArray.releaseUnUsedBlocks();
			mState = State.DUMPED;
			return mResultArray.getTapeIterator();
		} else {
			// Without a dump, the aggregator can be iterated only once. A second non-dumping call
			// throws until reset.
			validateAggregatorState();
			return super.getTapeIterator();
		}
	}

	private void dumpAggregationResults() {
		if (!hasSecondaryAggregationPolicy()) {
			dumpPrimaryAggregatorResults(mResultArray, mSpillingDumpDiskOutputCollector, mSpillingDumpStorageOutputCollector, mDumpedBytesCount);
		} else {
			dumpSecondaryAggregatorResults(mResultArray);
		}
	}

	/**
	 * Sets aggregation policy to aggregator. Several params specified in aggregation policy wont be accepted.
	 * Primary aggregation should be done by assigning a functor or keys uniqueness param.
	 * In any moment secondary aggregation policy can be changed. It will affect to another reiteration.
	 * Reiteration w/ keys uniqueness or functor is prohibited till there is at least one secondary aggregation strategy.
	 * @param theAggregationPolicy aggregation policy.
	 */
	@Override
	public void setSecondaryAggregationPolicy(AggregationPolicy theAggregationPolicy) {
		// Validation comes first, so a rejected policy leaves the previous one active.
		validateSecondaryAggregationPolicy(theAggregationPolicy);
		mAggregationPolicy = theAggregationPolicy;
		mSkAggregator.setAggregationPolicy(theAggregationPolicy);
		// The secondary result iterators built in the constructor read the current policy through
		// this supplier. A new policy applies to the next iteration.
		mAggregationPolicyObjectSupplier.set(theAggregationPolicy);
	}

	@Override
	protected ConventionalHashTableTapeIterator resolveIterator() {
		if (!hasSecondaryAggregationPolicy()) {
			return super.resolveIterator();
		}

		// DUMMY_INDEX means no secondary aggregator exists yet. Otherwise the previous one is
		// disposed, so each reiteration starts from an empty secondary aggregator.
		if (mSkAggregator.getId() != Utilities.DUMMY_INDEX) {
			mSkAggregator.dispose(mSkAggregator.getId());
		}

		mSkAggregator.gotoAggregator(mSkAggregator.createAggregator());

		// With more than one strategy, the primary results are first dumped into segmented
		// storage, and the multi-strategy iterator reads from there.
		return mAggregationPolicy.aggregationStrategiesCount() == 1 ? singleStrategySecondaryIterator() : multiStrategySecondaryIterator();
	}

	/**
	 * Resets the aggregator. All data will be deleted.
	 * @param theId aggregator ID
	 */
	@Override
	public void reset(int theId) {
		// Owned storages are disposed before the base reset, and the state returns to AGGREGATION
		// so dumping and iteration can start over.
		mState = State.AGGREGATION;
		mSkAggregator.dispose(mSkAggregator.getId());
		mResultArray.dispose(mResultArray.getId());
		mSKSegmentedInputStorage.dispose(mSKSegmentedInputStorage.getId());
		super.reset(theId);
	}

	/**
	 * Releases the aggregator instance and puts it into reusable pool in factory
	 * @param theId aggregator id
	 */
	@Override
	public void dispose(int theId) {
		// The base is released first, then every resource this class owns. The policy supplier is
		// cleared, so the iterators no longer see the old policy.
		super.dispose(theId);
		mResultArray.dispose(mResultArray.getId());
		mSkAggregator.dispose(mSkAggregator.getId());
		mSKSegmentedInputStorage.dispose(mSKSegmentedInputStorage.getId());
		mSKAssembler.dispose();
		mSkDiskSpillingReader.close();
		mSKDiskDataBlocksWriter.close();
		mPKDiskAggregatorMainIterator.dispose();
		mSkDiskResultAggregatorTapeIterator.dispose();
		mPKMemoryAggregatorMainIterator.dispose();
		mSkMemoryResultAggregatorTapeIterator.dispose();
		mAggregationPolicyObjectSupplier.set(null);
		mMultiStrategySKResultAggregatorTapeIterator.dispose();
		mState = State.AGGREGATION;
	}

	private ConventionalHashTableTapeIterator singleStrategySecondaryIterator() {
		if (onlyMemory()) {
			return mSkMemoryResultAggregatorTapeIterator;
		} else {
			// Spilled data must be fully on disk before the disk result iterator reads it. The
			// secondary aggregator then gets the primary memory and is reset.
			spillTapeToTheDisk();
			mSkAggregator.acceptPKMemory(mDataMemoryBlockChain, mPartitionsArea);
			mSkAggregator.reset(mSkAggregator.getId());
			return mSkDiskResultAggregatorTapeIterator;
		}
	}

	private ConventionalHashTableTapeIterator multiStrategySecondaryIterator() {
		dumpPrimaryAggregatorResults(mSKSegmentedInputStorage, mSpillingSecondaryDiskOutputCollector, mSpillingSecondaryStorageOutputCollector, mDumpedBytesCount);
		mSKSegmentedInputStorage.releaseUnUsedBlocks();
		// This runs after the primary results have been copied into mSKSegmentedInputStorage, so
		// the primary memory can be handed over.
		mSkAggregator.acceptPKMemory(mDataMemoryBlockChain, mPartitionsArea);
		mSkAggregator.reset(mSkAggregator.getId());
		return mMultiStrategySKResultAggregatorTapeIterator;
	}

	private void dumpPrimaryAggregatorResults(AggregatorResultStorage dstStorage, AggregatorOutputCollector theAggregatorDiskOutputCollector, AggregatorOutputCollector theAggregatorStorageOutputCollector, MutableLong theSpilledBytesCount) {
		dstStorage.gotoArray(dstStorage.createArray());

		// A true result means the data went to disk. The in-memory assembly runs only when the
		// storage got enough blocks.
		if (dumpPrimaryDiskData(dstStorage, theAggregatorDiskOutputCollector, theSpilledBytesCount)) {
			return;
		} else {
			dumpPrimaryMemoryData(theAggregatorStorageOutputCollector);
		}
	}

	private void dumpSecondaryAggregatorResults(AggregatorResultStorage dstStorage) {
		dstStorage.gotoArray(dstStorage.createArray());

		// Each secondary strategy gets as many blocks as the primary chain holds. For example, 10
		// actual blocks and 3 strategies need 30 blocks.
		final int aRequiredBlocksCount = mDataMemoryBlockChain.getActualBlocksCount() * mAggregationPolicy.aggregationStrategiesCount();

		// If the storage cannot hold the results in memory, they are written to disk, and the
		// storage takes over the spilled file instead.
		if (onlyMemory() && dstStorage.acquireBlocks(aRequiredBlocksCount)) {
			dumpSecondaryMemoryData();
		} else {
			dumpSecondaryDiskData();
			dstStorage.passSpilledFile(mDataMemoryBlockChain);
		}
	}

	private void dumpSecondaryMemoryData() {
		TapeIterator aTapeIterator = super.getTapeIterator();

		while(aTapeIterator.hasNext()) {
			try {
				// IOException is rethrown unchecked, and the iterator is closed only after a
				// successful loop.
				mResultArray.append(aTapeIterator.next());
			} catch (IOException theE) {
				throw Utilities.rethrow(theE);
			}
		}

		closeIterator(aTapeIterator);
		// Memory is released only after the iterator has been closed.
		disposeMemory();
	}

	private void dumpPrimaryMemoryData(AggregatorOutputCollector theAggregatorStorageOutputCollector) {
		mAssembler.assembleAll(mAggregatorMainIterator, theAggregatorStorageOutputCollector);
	}

	private boolean dumpPrimaryDiskData(AggregatorResultStorage dstStorage, AggregatorOutputCollector theAggregatorOutputCollector, MutableLong theSpilledBytesCount) {
		// The storage is tried only when nothing has been spilled. If it cannot get enough blocks,
		// even purely in-memory results take the disk path.
		if (onlyMemory() && dstStorage.acquireBlocks(mDataMemoryBlockChain.getActualBlocksCount())) {
			return false;
		}

		// The counter is shared by all collectors built with mDumpedBytesCount, so it is cleared
		// before each spill. This way the chain records only the bytes written by this spill.
		theSpilledBytesCount.setValue(0);
		executeSpill(theAggregatorOutputCollector);
		mDataMemoryBlockChain.setTotalSpilledBytes(theSpilledBytesCount.getValue());
		dstStorage.passSpilledFile(mDataMemoryBlockChain);
		return true;
	}

	private void dumpSecondaryDiskData() {
		try {
			mOperationTracker.onStart(OperationType.SPILLING);

			final File dumpFile = openDiskWriter(mSKDiskDataBlocksWriter);

			final ConventionalHashTableTapeIterator aTapeIterator = super.getTapeIterator();

			try {
				long aElementsCount = 0;
				// The shared counter is cleared so the recorded spilled bytes cover only this
				// dump.
				mDumpedBytesCount.setValue(0);

				while (aTapeIterator.hasNext()) {
					mSpillingSecondaryDumpDiskOutputCollector.collect(aTapeIterator.next());
					++aElementsCount;
				}

				// The chain's in-memory contents are dropped after the dump. Only the totals and
				// the spilled file describe the data from here on.
				mDataMemoryBlockChain.reset();
				mDataMemoryBlockChain.setTotalElementsCount(aElementsCount);

				mDataMemoryBlockChain.setTotalSpilledBytes(mDumpedBytesCount.getValue());
			} finally {
				mSKDiskDataBlocksWriter.close();
				closeIterator(aTapeIterator);
				deleteFile(mDataMemoryBlockChain.getSpilledFile());
				mDataMemoryBlockChain.setSpilledFile(dumpFile);
			}
		} finally {
			mOperationTracker.onDone(OperationType.SPILLING);
		}
	}

	private void closeIterator(TapeIterator theTapeIterator) {
		try {
			theTapeIterator.close();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	private void disposeMemory() {
		mDataMemoryBlockChain.dispose();
		mPartitionsArea.disposeMemory(getId());
	}

	/**
	 * Zero spilled bytes means no part of the primary data is on disk.
	 */
	private boolean onlyMemory() {
		return mDataMemoryBlockChain.getTotalSpilledBytes() == 0;
	}

	private SingleSKDiskResultTapeIterator createSKDiskResultIterator() {
		return new SingleSKDiskResultTapeIterator(mMemoryContext, mSKAssembler, mSkAggregator, mSkDiskSpillingReader, mPKDiskAggregatorMainIterator, mDataAreaAccessor, mAggregationPolicyObjectSupplier, mMemoryBlockChainFactory);
	}

	private SingleSKResultTapeIterator createSKMemoryResultIterator() {
		return new SingleSKResultTapeIterator(mMemoryContext, mSKAssembler, mSkAggregator, mPKMemoryAggregatorMainIterator, mAggregationPolicyObjectSupplier);
	}

	private SecondaryKeyAggregator createSKAggregator(int theSpillingBufferSize, MemoryContext theMemoryContext, int thePartitionCount, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
		return new SecondaryKeyAggregator(theSpillingBufferSize, theMemoryContext, thePartitionCount, theMemoryTypeUsageStrategy, theOperationTracker);
	}

	protected AggregatorAssembler createSingleIteratorAssembler(MemoryContext theMemoryContext) {
		return new SingleIteratorAggregatorAssembler(theMemoryContext, mDataAreaAccessor);
	}

	private ConventionalSegmentedTapeIterator createSKDiskAggregatorIterator() {
		return new AggregatorDiskTapeIterator(mSkDiskSpillingReader, createDiskInputIterator(mMemoryBlockChainFactory, mSkDiskSpillingReader, mMemoryContext));
	}

	private HashTableMultiInputIterator createDiskInputIterator(MemoryBlockChainFactory theFactory, DefaultFileReader theDiskInput, MemoryContext theMemoryContext) {
		return new HashTableDiskMultiInputIterator(theFactory, theDiskInput, theMemoryContext);
	}

	private SpillingDumpDiskOutputCollector createSpillingDumpDiskOutputCollector(MutableLong theDumpedBytesCounter, OperationTracker theOperationTracker) {
		return createSpillingDumpDiskOutputCollector(mDiskDataBlocksWriter, theDumpedBytesCounter, theOperationTracker);
	}

	private SpillingDumpDiskOutputCollector createSpillingDumpDiskOutputCollector(FileWriter theDiskDataBlocksWriter,  MutableLong theDumpedBytesCounter, OperationTracker theOperationTracker) {
		return new SpillingDumpDiskOutputCollector(theDiskDataBlocksWriter, theDumpedBytesCounter, theOperationTracker);
	}

	private boolean hasSecondaryAggregationPolicy() {
		// A null policy or one with zero strategies counts as having no secondary aggregation.
		return mAggregationPolicy != null && mAggregationPolicy.aggregationStrategiesCount() > 0;
	}

	private void validateAggregatorState() {
		if (mState == State.ITERATION) {
			throw new IllegalStateException("Can't re-iterate over non-dumped aggregator");
		}
		mState = State.ITERATION;
	}

	private void validateSecondaryAggregationPolicy(AggregationPolicy theAggregationPolicy) {
		// Each strategy is checked before the conflicts with the primary functor and key
		// uniqueness.
		if (theAggregationPolicy == null || theAggregationPolicy.aggregationStrategiesCount() <= 0) {
			throw new IllegalStateException("Invalid aggregation policy - no strategies");
		} else {
			for (int i = 0; i < theAggregationPolicy.aggregationStrategiesCount(); i++) {
				validateAggregationStrategy(theAggregationPolicy.get(i));
			}

			if (mFunctor != null) {
				throw new IllegalStateException("Can't set secondary aggregation policy while primary functor is being set");
			}

			if (mPrimaryKeysUniqueness) {
				throw new IllegalStateException("Can't set secondary aggregation policy while primary key uniqueness is being set");
			}
		}
	}

	private void validateAggregationStrategy(AggregationStrategy theAggregationStrategy) {
		validateEmptySKComparator(theAggregationStrategy);
		validateSKFunctor(theAggregationStrategy.isKeyUnique(), theAggregationStrategy.getFunctor());

		// Aggregated input requires a comparator and unique keys, and allows no functor.
		if (theAggregationStrategy.isInputAggregated()) {
			if (theAggregationStrategy.getComparator() == null) {
				throw new IllegalStateException("Invalid aggregation strategy: aggregated input can be used only with specified comparator");
			} else if(!theAggregationStrategy.isKeyUnique()) {
				throw new IllegalStateException("Invalid aggregation strategy aggregated input can be used only to emit unique keys");
			}

			validateFunctor(theAggregationStrategy);
		}
	}

	private void validateEmptySKComparator(AggregationStrategy theAggregationStrategy) {
		// Without a comparator, a strategy may use neither aggregated input, key uniqueness nor a
		// functor.
		if (theAggregationStrategy.getComparator() == null) {
			if (theAggregationStrategy.isInputAggregated()) {
				throw new IllegalStateException("Input aggregated is not supported when SK-comparator is empty");
			} else if (theAggregationStrategy.isKeyUnique()) {
				throw new IllegalStateException("Key uniqueness is not supported when SK-comparator is empty");
			}

			validateFunctor(theAggregationStrategy);
		}
	}

	private void validateFunctor(AggregationStrategy theAggregationStrategy) {
		if (theAggregationStrategy.getFunctor() != null) {
			throw new IllegalStateException("Invalid aggregation strategy aggregated input can be used with functor");
		}
	}

	private void validateSKFunctor(boolean theKeyUniqueness, Functor theFunctor) {
		// Within one strategy, key uniqueness and a functor exclude each other.
		if (theKeyUniqueness && theFunctor != null) {
			throw new IllegalStateException("Can't set primary key uniqueness while functor is being set");
		}
	}

	/**
	 * Rules: an associative functor needs uniqueness, and a non-associative one forbids it.
	 * Neither uniqueness nor a functor may be combined with a secondary policy.
	 */
	private void validateKeyUniquenessAndFunctorCompatibility(boolean theKeyUniqueness, Functor theFunctor) {
		if (!theKeyUniqueness && theFunctor != null && theFunctor.isAssociative()) {
			throw new IllegalStateException("Can't unset primary key uniqueness while associative functor is being set");
		}

		if (theKeyUniqueness && theFunctor != null && !theFunctor.isAssociative()) {
			throw new IllegalStateException("Can't set primary key uniqueness while non associative functor is being set");
		}

		if (theKeyUniqueness && hasSecondaryAggregationPolicy()) {
			throw new IllegalStateException("Can't set primary key uniqueness while secondary aggregation policy is being set");
		}

		if (theFunctor != null && hasSecondaryAggregationPolicy()) {
			throw new IllegalStateException("Can't set primary functor while secondary aggregation policy is being set");
		}
	}
}
