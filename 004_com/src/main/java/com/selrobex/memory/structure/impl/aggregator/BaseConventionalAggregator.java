package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Aggregator;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.ConventionalAggregator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.assembler.BlobAggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.assembler.DoubleIteratorAggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.BlobFunctorSpillingDiskOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.SpillingDiskOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorByteReaderAssemblingTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorByteReaderTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorDiskTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorMemoryAssemblingTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorResultTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.DefaultAggregatorTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.AggregatorMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableDiskMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.DefaultOpenAddressingTable;
import com.selrobex.memory.structure.impl.tape.ConventionalSpillingSupportedAddressingHashTape;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableLong;

/**
 * Base Conventional Aggregator
 */
abstract class BaseConventionalAggregator extends ConventionalSpillingSupportedAddressingHashTape<Aggregator> implements ConventionalAggregator {

	/**
	 * The value functor
	 */
	protected Functor mFunctor;

	/**
	 * The position of a value
	 */
	protected long mValuePosition;

	/**
	 * Whether primary keys are unique or not
	 */
	protected boolean mPrimaryKeysUniqueness;


	/**
	 * The spilled bytes counter holder
	 */
	protected final MutableLong mSpilledBytesCount;

	/**
	 * The memory block chain accessor
	 */
	protected final MemoryBlockChainByteReaderWriter mMemoryByteWriter;

	/**
	 * The main blob byte reader iterator
	 */
	protected final AggregatorByteReaderTapeIterator mMainBlobByteReaderIterator;

	/**
	 * Whether blob is currently being fetched or not
	 */
	protected final MutableBoolean mBlobFetchingMarker;

	/**
	 * The primary key comparator
	 */
	private Comparator mPrimaryComparator;

	/**
	 * The primary assembler
	 */
	protected final AggregatorAssembler mAssembler;

	/**
	 * The blob assembler
	 */
	protected final AggregatorAssembler mBlobAssembler;

	/**
	 * The main tape iterator for this aggregator
	 */
	protected final ConventionalSegmentedTapeIterator mAggregatorMainIterator;

	/**
	 * The main tape iterator for a blob
	 */
	private final ConventionalSegmentedTapeIterator mAggregatorMainBlobIterator;

	/**
	 * The primary key result tape iterator
	 */
	private final ConventionalHashTableTapeIterator mPKResultAggregatorTapeIterator;

	/**
	 * The default output collector
	 */
	protected final AggregatorOutputCollector mSpillingOutputCollector;

	/**
	 * The blob spilling output collector
	 */
	private final AggregatorOutputCollector mBlobFunctorSpillingOutputCollector;

	/**
	 * The blob assembling memory iterator
	 */
	private final AggregatorByteReaderAssemblingTapeIterator mBlobAssemblingMemoryIterator;

	/**
	 * Constructs the Aggregator
	 *
	 * @param theSpillingBufferSize the spilling buffer size
	 * @param theMemoryContext the memory context
	 * @param thePartitionCount the partition count
	 * @param theMemoryTypeUsageStrategy the memory type usage strategy
	 * @param theDefaultComparator the comparator
	 * @param theCollectionFactory the collection factory
	 * @param theOperationTracker the operation tracker
	 */
	public BaseConventionalAggregator(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
									  final int thePartitionCount, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
									  final Comparator theDefaultComparator, final CollectionFactory<Aggregator> theCollectionFactory,
									  final OperationTracker theOperationTracker) {
		// This runs before any field below is assigned. A superclass constructor that calls a
		// method overridden here would see these final fields as null.
		super(theSpillingBufferSize, theMemoryContext, thePartitionCount, theMemoryTypeUsageStrategy, theDefaultComparator,
									theCollectionFactory, theOperationTracker);
		// The counter and the fetching marker are created first because the byte reader iterators
		// and both output collectors built below receive these same instances. Zeroing or flipping
		// them later is seen by every holder.
		mSpilledBytesCount = new MutableLong(0);
		mBlobFetchingMarker = new MutableBoolean();
		mMainBlobByteReaderIterator = createByteReaderIterator(theMemoryContext);
		mMemoryByteWriter = createMemoryBlockChainAccessor(mDataAreaAccessor, theMemoryContext);
		// The assembler's memory iterator is its own instance, separate from the in-memory
		// iterator built for mAggregatorMainIterator below. Each createOpenAddressingTable call
		// yields a new table.
		mAssembler = createDoubleIteratorAssembler(theMemoryContext, createMemoryIterator(theMemoryContext));
		// This must precede createBlobAssembler, which reads this field. In the other order the
		// blob assembler would receive null.
		mBlobAssemblingMemoryIterator = createByteReaderAssemblingIterator(theMemoryContext);
		mBlobAssembler = createBlobAssembler(theMemoryContext);
		// One disk iterator is shared by the blob main iterator and the main iterator. Both read
		// through mDiskDataBlocksReader.
		final ConventionalSegmentedTapeIterator aAggregatorDiskIterator = createDiskAggregatorIterator(new HashTableDiskMultiInputIterator(
				mMemoryBlockChainFactory, mDiskDataBlocksReader, theMemoryContext));
		mAggregatorMainBlobIterator = createMainBlobAggregatorIterator(aAggregatorDiskIterator);
		mAggregatorMainIterator = createMainAggregatorIterator(aAggregatorDiskIterator, createMemoryAggregatorIterator(theMemoryContext));
		// createPKResultIterator reads mAssembler and mAggregatorMainIterator, so both must
		// already be assigned.
		mPKResultAggregatorTapeIterator = createPKResultIterator();
		// Both collectors write through mDiskDataBlocksWriter and add to mSpilledBytesCount.
		mSpillingOutputCollector = createSpillingOutputCollector(theOperationTracker);
		mBlobFunctorSpillingOutputCollector = createBlobSpillingOutputCollector(theOperationTracker);

		// Nothing in this constructor assigns mPrimaryKeysUniqueness before this line.
		// aggregateUniqueKeys later updates the flag, the assemblers and the main iterator, but
		// not the memory tape's mode.
		mMemoryHashTape.setUniquenessMode(mPrimaryKeysUniqueness);
	}

	/**
	 * Spills the tape merged with the data from theDataReader. The reader is rewound and bound to
	 * both blob iterators under the current hash code, and the result becomes the new spilled
	 * file. The counter is zeroed first because the collectors only add to it; its final value
	 * becomes the chain's total spilled bytes.
	 */
	@Override
	protected void spillBlob(final ByteReader theDataReader) throws IOException {
		try {
			mOperationTracker.onStart(OperationType.SPILLING);
			resetByteReader(theDataReader);
			mSpilledBytesCount.setValue(0);
			mBlobFetchingMarker.setValue(false);
			getBlobAssemblingMemoryIterator().setByteReader(theDataReader, mMemoryHashTape.getHashCode());
			mMainBlobByteReaderIterator.setByteReader(theDataReader, mMemoryHashTape.getHashCode(), mMemoryHashTape.getPartitionHashCode());
			// Any non-null functor, associative or not, selects the blob functor collector. Only a
			// null functor uses the plain spilling collector.
			mBlobAssembler.resetTo(mAggregatorMainBlobIterator,
								   resolveFunctor() == null ? mSpillingOutputCollector : mBlobFunctorSpillingOutputCollector);
			assembleAndSpill(mBlobAssembler);
			mDataMemoryBlockChain.setTotalSpilledBytes(mSpilledBytesCount.getValue());
		} finally {
			mOperationTracker.onDone(OperationType.SPILLING);
		}
	}

	/**
	 * An associative functor takes precedence here, so while one is set the uniqueness flag is
	 * never consulted. Each key follows exactly one of the three paths.
	 */
	@Override
	public void put(final ByteReader theReader) throws IOException {
		if (checkFunctor(theReader)) {
			return;
		}

		if (checkUniqueness(theReader)) {
			return;
		}
		super.put(theReader);
	}

	/**
	 * An empty tape returns before any tracker event and leaves the spilled file as it is. The
	 * hash table context is restored even when spilling throws. executeSpill opens its own
	 * SPILLING start/done pair nested inside this one.
	 */
	@Override
	protected void spillTapeToTheDisk() {
		if (!checkMemoryElements()) {
			return;
		}
		try {
			mOperationTracker.onStart(OperationType.SPILLING);
			logTapeSpilling();
			mSpilledBytesCount.setValue(0);
			executeSpill(mSpillingOutputCollector);
			mDataMemoryBlockChain.setTotalSpilledBytes(mSpilledBytesCount.getValue());
		} finally {
			mMemoryHashTape.restoreHashTableContext();
			mOperationTracker.onDone(OperationType.SPILLING);
		}
	}

	@Override
	protected boolean isKeyUnique() {
		return mPrimaryKeysUniqueness;
	}

	/**
	 * Puts already made under the previous mode are not revisited.
	 */
	@Override
	public void aggregateUniqueKeys(final boolean theKeyUniqueness) {
		mPrimaryKeysUniqueness = theKeyUniqueness;
		mAssembler.aggregateUniqueKeys(theKeyUniqueness);
		mBlobAssembler.aggregateUniqueKeys(theKeyUniqueness);
		mAggregatorMainIterator.setUniquenessMode(theKeyUniqueness);
	}

	@Override
	public ConventionalHashTableTapeIterator getTapeIterator() {
		// The base resolveIterator returns one shared instance, so each call restarts it and any
		// earlier caller's position is lost.
		ConventionalHashTableTapeIterator aTapeIterator = resolveIterator();
		aTapeIterator.reset();
		return aTapeIterator;
	}

	@Override
	public int createAggregator() {
		return create();
	}

	@Override
	public void gotoAggregator(final int id) {
		gotoTable(id);
	}

	public void gotoTable(final int theId) {
		mMemoryHashTape.gotoTape(theId);
		super.gotoTape(theId);
	}

	@Override
	public void reset(final int theId) {
		gotoAggregator(theId);
		mMemoryHashTape.resetPartitions();
		// With no data chain only the partitions are reset. Otherwise the spilled file is deleted
		// and unlinked before the chain itself is reset.
		if (mDataMemoryBlockChain != null) {
			SpillingUtil.deleteFile(mDataMemoryBlockChain.getSpilledFile());
			mDataMemoryBlockChain.setSpilledFile(null);
			mDataMemoryBlockChain.reset();
		}
		// This is called only for its side effect of resetting the result iterator; the returned
		// instance is discarded.
		getTapeIterator();
	}

	/**
	 * Checks whether memory elements exist or not
	 *
	 * @return true if memory elements exist otherwise false
	 */
	protected boolean checkMemoryElements() {
		return mDataMemoryBlockChain.getMemoryElementsCount() != 0;
	}

	/**
	 * Executes spilling routine
	 * @param theAggregatorOutputCollector the output collector
	 */
	protected void executeSpill(final AggregatorOutputCollector theAggregatorOutputCollector) {
		try {
			mOperationTracker.onStart(OperationType.SPILLING);
			// The assembler is rebound to the main iterator and the given collector before the
			// partition payloads are reset.
			mAssembler.resetTo(mAggregatorMainIterator, theAggregatorOutputCollector);

			for (final MemoryBlock aAddressPartition : mPartitionsArea) {
				mMemoryHashTape.resetPartitionPayLoad(aAddressPartition);
			}
			// Memory params and partitions are cleared only after assembling returns. If it
			// throws, the in-memory data stays and only the tracker is closed.
			assembleAndSpill(mAssembler);
			mDataMemoryBlockChain.resetMemoryParams();
			for (final MemoryBlock aAddressPartition : mPartitionsArea) {
				mMemoryHashTape.resetPartition(aAddressPartition);
			}
		} finally {
			mOperationTracker.onDone(OperationType.SPILLING);
		}
	}

	/**
	 * Assembles the results from the provided assembler and spills to the disk
	 * @param theAssembler the assembler
	 */
	protected void assembleAndSpill(final AggregatorAssembler theAssembler) {
		// Each spill writes to a fresh file.
		final File aNewSpilledFile = ensureFile();
		try {
			mDiskDataBlocksWriter.setOutput(aNewSpilledFile);
		} catch (IOException theE) {
			// The IOException from setOutput is passed on through Utilities.rethrow, since callers
			// such as spillTapeToTheDisk declare no checked exception.
			throw Utilities.rethrow(theE);
		}
		assembleAndSpill(theAssembler, mDiskDataBlocksWriter);
		// The new file is registered only after the inner overload returns, because that
		// overload's finally deletes whatever getSpilledFile returns. Registering it earlier would
		// delete the new output. If assembling throws, the previous file is still deleted and the
		// new one is never registered.
		mDataMemoryBlockChain.setSpilledFile(aNewSpilledFile);
	}

	/**
	 * Assembles the results from the provided assembler and spills to the disk
	 * @param theAssembler the assembler
	 * @param theDataWriter the data disk writer
	 */
	private void assembleAndSpill(final AggregatorAssembler theAssembler, final FileWriter theDataWriter) {
		try {
			// The disk reader is opened before assembling and is closed before the previous
			// spilled file is deleted.
			openDiskReader();
			theAssembler.assembleAll();
		} finally {
			try {
				// If closing the writer throws, the exception leaves the finally at once, so the
				// reader is not closed and the previous file is not deleted.
				theDataWriter.close();
			} catch (Exception theE) {
				throw Utilities.rethrow(theE);
			}
			SpillingUtil.close(mDiskDataBlocksReader);
			deleteFile(mDataMemoryBlockChain.getSpilledFile());
		}
	}

	@Override
	public void setFunctor(final Functor theFunctor, final long theValuePosition) {
		mFunctor = theFunctor;
		mValuePosition = theValuePosition;
		setAssemblersFunctor(theFunctor, theValuePosition);
	}

	/**
	 * Resolves the position of the value
	 *
	 * @return the position of the value
	 */
	protected long resolveValuePosition() {
		return mValuePosition;
	}

    /**
     * Combines the incoming value into the stored element in place with the functor. When
     * ensureUnique returns true, nothing is combined.
     */
    protected void putUniqueAndCalculate(final ByteReader theReader) throws IOException {

		if (ensureUnique(theReader)) {
			return;
		}

		final ConventionalOpenAddressingTable<MemoryBlock> mOpenAddressingTable = mMemoryHashTape
				.getInitiatedOpenAddressingTable();

		// The payload holds the hash code cell address negated. It is read here and then reset to
		// -1, the value writeDataAddressToAddressSpace tests for "no pending cell".
		final int aHashCodeCellAddress = (int)mOpenAddressingTable.payload();
		mOpenAddressingTable.setPayLoad(-1L);

		final long aSegmentAddress = mOpenAddressingTable.getSegmentCellAddress(-aHashCodeCellAddress);

		// The segment cell holds the element's address, and 8 bytes past it are skipped. For
		// example, a stored address of 4096 with a value position of 16 gives the functor a write
		// address of 4096 + 8 + 16 = 4120.
		final long aElementAddress = mMemoryHashTape.getPartition().getLong(aSegmentAddress) + 8L;
		// This rewinds the reader so the functor reads the incoming data from its start.
		resetByteReader(theReader);
        final long aValuePosition = resolveValuePosition();
        resolveFunctor().accept(mMemoryByteWriter, aElementAddress + aValuePosition, theReader, aValuePosition, mUseBigEndian);

    }

	/**
	 * Resolves the iterator for the tape
	 *
	 * @return the tape iterator
	 */
	protected ConventionalHashTableTapeIterator resolveIterator() {
		return mPKResultAggregatorTapeIterator;
	}

	/**
	 * Resolves the value functor
	 *
	 * @return the value functor
	 */
	protected Functor resolveFunctor() {
		return mFunctor;
	}

	/**
	 * Provides the blob assembling in memory iterator
	 * @return the blob assembling in memory iterator
	 */
	protected AggregatorByteReaderAssemblingTapeIterator getBlobAssemblingMemoryIterator() {
		return mBlobAssemblingMemoryIterator;
	}

	@Override
	public void setComparator(final Comparator theDefaultComparator) {
		mPrimaryComparator = theDefaultComparator;
		super.setComparator(theDefaultComparator);
	}

	/**
	 * With an associative functor and a pending cell (payload other than -1), the new element's
	 * address goes into that cell instead of through the superclass path, after 16 bytes are
	 * checked as available. The payload is reset to -1 so the next write takes the normal path
	 * unless a new cell is pending.
	 */
	@Override
	protected void writeDataAddressToAddressSpace(final int theBlockIndex, final int theOffset) throws IOException {
		final ConventionalOpenAddressingTable<MemoryBlock> mOpenAddressingTable = mMemoryHashTape
				.getInitiatedOpenAddressingTable();

		if(hasAssociativeFunctor() && mOpenAddressingTable.payload() != -1L) {
			final long aElementAddress = Utilities.calculateAddress(theBlockIndex, theOffset, blockSizeBitPosition());
			checkBytesAvailable(16L);
			mOpenAddressingTable.assign(aElementAddress, mMemoryHashTape.getHashCode());
			handleOpenAddressingPut(mMemoryHashTape.getPartition(), aElementAddress, (int)mOpenAddressingTable.payload());
			mOpenAddressingTable.setPayLoad(-1L);
			return;
		}

		super.writeDataAddressToAddressSpace(theBlockIndex, theOffset);
	}

	/**
	 * Re-applies the comparator last passed to setComparator and the functor last set through
	 * setFunctor before the superclass disposes. The assemblers and iterators built in the
	 * constructor are disposed after that.
	 */
	@Override
	public void dispose(final int theId) {
		setComparator(mPrimaryComparator);
		setAssemblersFunctor(mFunctor, mValuePosition);
		super.dispose(theId);
		mAssembler.dispose();
		mBlobAssembler.dispose();
		mAggregatorMainIterator.dispose();
		mMainBlobByteReaderIterator.dispose();
		mAggregatorMainBlobIterator.dispose();
		mPKResultAggregatorTapeIterator.dispose();
		mBlobAssemblingMemoryIterator.dispose();
	}

	@Override
	protected Aggregator getCollection() {
		return this;
	}

	/**
	 * Delegates the functor to the assemblers
	 * @param theFunctor the functor
	 * @param theValuePosition the position of the value
	 */
	private void setAssemblersFunctor(final Functor theFunctor, final long theValuePosition) {
		mAssembler.setFunctor(theFunctor, theValuePosition);
		mBlobAssembler.setFunctor(theFunctor, theValuePosition);
	}

	/**
	 * Puts the key as unique if primary keys uniqueness is enabled
	 *
	 * @param theReader the key data reader
	 * @return true if the key has been put as unique otherwise false
	 * @throws IOException if a problem occurs
	 */
	private boolean checkUniqueness(final ByteReader theReader) throws IOException {
		// True means the key was handled here and super.put is skipped.
		if (mPrimaryKeysUniqueness) {
			mMemoryHashTape.initContext(theReader);
			putUnique(theReader);
			return true;
		}
		return false;
	}

	/**
	 * Puts the key and calculates its value if an associative functor is set
	 *
	 * @param theReader the key data reader
	 * @return true if the functor has been applied otherwise false
	 * @throws IOException if a problem occurs
	 */
	private boolean checkFunctor(final ByteReader theReader) throws IOException {
		if (hasAssociativeFunctor()) {
			mMemoryHashTape.initContext(theReader);
			putUniqueAndCalculate(theReader);
            return true;
        }

		return false;
	}

	/**
	 * Checks whether an associative functor is set or not
	 *
	 * @return true if an associative functor exists otherwise false
	 */
	private boolean hasAssociativeFunctor() {
		// A null functor counts as non-associative, so put falls through to the uniqueness check.
		final Functor aFunctor = resolveFunctor();
		return aFunctor != null && aFunctor.isAssociative();
	}

	/**
	 * Creates the in-memory aggregator tape iterator
	 * @param theMemoryContext the memory context
	 * @return the in memory iterator
	 */
	protected AggregatorMemoryTapeIterator createMemoryAggregatorIterator(final MemoryContext theMemoryContext) {
		return new AggregatorMemoryTapeIterator(createOpenAddressingTable(theMemoryContext), mPartitionsArea,
												mOverFlowPartitionsArea, mDataAreaAccessor,
												mMemoryHashTape.getHashTableContext(),
												theMemoryContext);
	}

	/**
	 * Creates the disk elements aggregator tape iterator
	 * @param theDiskMultiInputIterator the disk multi input iterator
	 * @return the disk elements aggregator tape iterator
	 */
	protected AggregatorDiskTapeIterator createDiskAggregatorIterator(final HashTableMultiInputIterator theDiskMultiInputIterator) {
		return new AggregatorDiskTapeIterator(mDiskDataBlocksReader, theDiskMultiInputIterator);
	}

	/**
	 * Creates the byte reader iterator
	 * @param theMemoryContext the memory context
	 * @return the byte reader iterator
	 */
	protected AggregatorByteReaderTapeIterator createByteReaderIterator(final MemoryContext theMemoryContext) {
		return new AggregatorByteReaderTapeIterator(theMemoryContext, mBlobFetchingMarker);
	}

	/**
	 * Creates the memory block chain accessor
	 * @param theDataMemoryBlockChainHolder the data memory block chain holder
	 * @param theMemoryContext the memory context
	 * @return the memory block chain accessor
	 */
	protected MemoryBlockChainByteReaderWriterImpl createMemoryBlockChainAccessor(final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
																				  final MemoryContext theMemoryContext) {
		return new MemoryBlockChainByteReaderWriterImpl(theDataMemoryBlockChainHolder, theMemoryContext);
	}

	/**
	 * Creates the primary result iterator
	 * @return the primary result iterator
	 */
	protected AggregatorResultTapeIterator createPKResultIterator() {
		return new AggregatorResultTapeIterator(mAssembler, mDiskDataBlocksReader, mAggregatorMainIterator, mDataAreaAccessor);
	}

	/**
	 * Creates the double iterator assembler
	 * @param theMemoryContext the memory context
	 * @param theDependentIterator the dependent iterator
	 * @return the double iterator assembler
	 */
	protected AggregatorAssembler createDoubleIteratorAssembler(final MemoryContext theMemoryContext,
																final ConventionalSegmentedTapeIterator theDependentIterator) {
		return new DoubleIteratorAggregatorAssembler(mMemoryHashTape.getHashTableContext(), mPartitionsArea, theMemoryContext,
													 theDependentIterator, mDataAreaAccessor);

	}

	/**
	 * Builds the blob aggregator assembler
	 * @param theMemoryContext the memory context
	 * @return the blob aggregator assembler
	 */
	protected AggregatorAssembler createBlobAssembler(final MemoryContext theMemoryContext) {
		return new BlobAggregatorAssembler(mMemoryHashTape.getHashTableContext(), mPartitionsArea, theMemoryContext,
										   mBlobAssemblingMemoryIterator, mDataAreaAccessor);
	}

	/**
	 * Creates the blob functor spilling disk output collector
	 * @param theOperationTracker the operation tracker
	 * @return the blob functor spilling disk output collector
	 */
	protected BlobFunctorSpillingDiskOutputCollector createBlobSpillingOutputCollector(final OperationTracker theOperationTracker) {
		return new BlobFunctorSpillingDiskOutputCollector(mDiskDataBlocksWriter, mSpilledBytesCount, theOperationTracker);
	}

	/**
	 * Creates the spilling disk output collector
	 * @param theOperationTracker the operation tracker
	 * @return the spilling disk output collector
	 */
	protected SpillingDiskOutputCollector createSpillingOutputCollector(final OperationTracker theOperationTracker) {
		return new SpillingDiskOutputCollector(mDiskDataBlocksWriter, mSpilledBytesCount, theOperationTracker);
	}

	/**
	 * Creates the main blob aggregator iterator
	 * @param theAggregatorDiskIterator the disk iterator
	 * @return the main blob aggregator iterator
	 */
	protected DefaultAggregatorTapeIterator createMainBlobAggregatorIterator(final ConventionalSegmentedTapeIterator theAggregatorDiskIterator) {
		// This pairs the shared disk iterator with the blob byte reader iterator. The main
		// iterator pairs it with the in-memory iterator instead.
		return new DefaultAggregatorTapeIterator(theAggregatorDiskIterator, mMainBlobByteReaderIterator);
	}

	/**
	 * Creates the main aggregator iterator
	 * @param theAggregatorDiskIterator the disk iterator
	 * @param theAggregatorMemoryIterator the memory iterator
	 * @return the main aggregator iterator
	 */
	protected DefaultAggregatorTapeIterator createMainAggregatorIterator(final ConventionalSegmentedTapeIterator theAggregatorDiskIterator,
																		 final ConventionalSegmentedTapeIterator theAggregatorMemoryIterator) {
		return new DefaultAggregatorTapeIterator(theAggregatorDiskIterator, theAggregatorMemoryIterator);
	}

	/**
	 * Creates the byte reader assembling iterator
	 * @param theMemoryContext the memory context
	 * @return the byte reader assembling iterator
	 */
	protected AggregatorByteReaderAssemblingTapeIterator createByteReaderAssemblingIterator(final MemoryContext theMemoryContext) {
		return new AggregatorByteReaderAssemblingTapeIterator(mMemoryHashTape.getComparatorHolder(), mMemoryHashTape.getHashTableContext(),
															  theMemoryContext, mBlobFetchingMarker);
	}

	/**
	 * Creates the memory iterator
	 * @param theMemoryContext the memory context
	 * @return the memory iterator
	 */
	protected ConventionalSegmentedTapeIterator createMemoryIterator(final MemoryContext theMemoryContext) {
		return new AggregatorMemoryAssemblingTapeIterator(mPartitionsArea, mOverFlowPartitionsArea, mMemoryHashTape.getHashComparator(),
														  createOpenAddressingTable(theMemoryContext), mDataAreaAccessor,
														  mMemoryHashTape.getHashTableContext(), theMemoryContext);
	}

	/**
	 * Creates the open addressing table
	 * @param theMemoryContext the memory context
	 * @return the open addressing table
	 */
	private ConventionalOpenAddressingTable<MemoryBlock> createOpenAddressingTable(final MemoryContext theMemoryContext) {
		return new DefaultOpenAddressingTable(mMemoryHashTape.getHashComparator(), theMemoryContext.getBlockSize());
	}
}
