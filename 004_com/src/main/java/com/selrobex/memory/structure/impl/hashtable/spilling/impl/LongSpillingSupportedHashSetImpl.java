/*
 * A hash set of long values that can spill its partitions to a file and keep serving lookups
 * afterwards. It builds on a base spilling hash table. The constructor wires up two merge
 * iterators: one merges disk and memory for normal spills, and one merges disk with a single
 * pending long for spillLong. It also creates an output collector that writes sorted elements and
 * shares the base class's byte and element counters. Lookups and key walks go through tape
 * iterators that read the probe value from the shared hash table context. start must open the disk
 * iterator's resources before disk reads, and stop closes them.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.LongHashSet;
import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.hashtable.collector.LongHashSetSpillingOutputCollector;
import com.selrobex.memory.structure.impl.hashtable.context.LongHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.iterator.hashset.HashSetTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.hashset.LongHashSetDiskKeysIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.hashset.LongHashSetDiskTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.hashset.LongHashSetMemoryKeysIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.hashset.LongHashSetMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.LongHashSetDiskIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.LongHashSetLongBlobIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.LongHashSetMemoryIterator;
import com.selrobex.memory.structure.impl.hashtable.spilling.LongSpillingSupportedHashSet;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.LongMemoryHashTape;
import com.selrobex.memory.structure.openaddressing.LongOpenAddressingTable;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongOptimizedMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.DualLongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.LongHashSetHeapSorter;
import com.selrobex.memory.structure.sort.sorters.quick.LongHashSetMemoryBlockSorter;
import com.selrobex.memory.structure.sort.sorters.quick.LongOptimizedBaseSorter;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;

public final class LongSpillingSupportedHashSetImpl extends BaseSpillingSupportedHashTable<LongOptimizedMultiInputIterator,
		LongOptimizedBaseSorter<MemoryBlock>, LongOutputCollector, LongHashSetHeapSorter, LongOpenAddressingTable<MemoryBlock>,
		LongHashTableContext, LongMemoryHashTape> implements LongSpillingSupportedHashSet {

	// initialized before the blob iterator, which reads it
	private final LongHashTableContext mHashTableContext = mMemoryHashTape.getHashTableContext();
	/**
	 * Answers lookups by consulting the disk tape iterator and the memory tape iterator built in
	 * the constructor.
	 */
	private final CollectionIterator mElementsTapeIterator;
	private final LongHashSetDiskTapeIterator mDiskIterator;
	private final LongTapeIterator mMemoryKeysIterator;
	private final LongTapeIterator mDiskKeysIterator;
	/**
	 * Receives mSpilledBytesCount and mPartitionSpilledElementsCount, so writes made through it
	 * update the counters that sortAndSpill later reads.
	 */
	private final LongOutputCollector mOutputCollector;
	private final LongOptimizedBaseSorter<MemoryBlock> mQuickSorter;
	/**
	 * Merges disk and memory input and is handed out by getDualMultiInputIterator; the blob
	 * variant is initialised earlier, in field order, before the constructor body runs.
	 */
	private final LongOptimizedMultiInputIterator mDualMultiInputIterator;
	private final LongOptimizedMultiInputIterator mDualBlobMultiInputIterator = createBlobIterator();

	public LongSpillingSupportedHashSetImpl(int theSpillingBufferSize,
											FileWriter theAddressingSpaceDefaultFileWriter,
											FileReader theAddressingSpaceDefaultFileReader,
											LongMemoryHashTape theMemoryHashTable,
											MemoryContext theMemoryContext,
											MemoryBlockChainFactory theMemoryBlockChainFactory,
											OperationTracker theOperationTracker) {

		super(theSpillingBufferSize, theAddressingSpaceDefaultFileWriter, theAddressingSpaceDefaultFileReader, theMemoryHashTable, theMemoryContext, theMemoryBlockChainFactory, theOperationTracker);

		mDualMultiInputIterator = createMemoryDiskIterator();

		mOutputCollector = new LongHashSetSpillingOutputCollector(theAddressingSpaceDefaultFileWriter, mSpilledBytesCount, mPartitionSpilledElementsCount, theOperationTracker);

		mDiskIterator = createDiskIterator();

		mElementsTapeIterator = new HashSetTapeIterator(mDiskIterator, createMemoryIterator(theMemoryContext));
		mMemoryKeysIterator = new LongHashSetMemoryKeysIterator(mPartitionsArea, mOverFlowPartitionsArea, mMemoryContext, mHashTableContext);
		mDiskKeysIterator = new LongHashSetDiskKeysIterator(mPartitionsArea, mAddressingSpaceDefaultFileReader);
		// Sort order and comparator are set once here, so every spill sorts ascending with the
		// default long comparator.
		mQuickSorter = new LongHashSetMemoryBlockSorter(8, 3, 0);
		mQuickSorter.initSorter(SortOrder.ASC, LongComparator.DEFAULT);
	}

	@Override
	protected Class<?> getCollectionClass() {
		return LongHashSet.class;
	}

	@Override
	protected LongOptimizedMultiInputIterator createMemoryDiskIterator() {
		return new DualLongMultiInputIterator(createDiskInputIterator(), createMemoryInputIterator());
	}

	@Override
	protected LongOptimizedMultiInputIterator createBlobIterator() {
		return new DualLongMultiInputIterator(createDiskInputIterator(), createLongBlobInputIterator());
	}

	@Override
	protected boolean hasMemoryElements() {
		// A count of zero in the current partition area means nothing is held in memory.
		return mPartitionsArea.get().getMemoryElementsCount() > 0;
	}

	@Override
	protected LongOptimizedMultiInputIterator getDualMultiInputIterator() {
		return mDualMultiInputIterator;
	}

	@Override
	protected LongOptimizedMultiInputIterator getBlobMultiInputIterator() {
		return mDualBlobMultiInputIterator;
	}

	@Override
	protected void tryAcquireFromDataBlocks(long theRequiredBlocksCount) {

	}

	/**
	 * Copies exactly theRequiredSegmentCount longs, in file order, from the addressing-space
	 * reader into the memory index; a count of zero loads nothing. The reader must already be
	 * positioned at the index data.
	 */
	@Override
	protected void loadIndex(MemoryIndex theMemoryIndex, long theRequiredSegmentCount) {
		for (long aSlotNumber = 0; aSlotNumber < theRequiredSegmentCount; aSlotNumber++) {
			try {
				theMemoryIndex.writeLong(mAddressingSpaceDefaultFileReader.readLong());
			} catch (IOException theE) {
				// An IOException aborts the copy part way and is passed on through
				// Utilities.rethrow.
				throw Utilities.rethrow(theE);
			}
		}
	}

	@Override
	protected LongOptimizedBaseSorter<MemoryBlock> quickSorter() {
		return mQuickSorter;
	}

	@Override
	protected LongOutputCollector getOutputCollector() {
		return mOutputCollector;
	}

	@Override
	protected LongOptimizedMultiInputIterator createMemoryInputIterator() {
		return new LongHashSetMemoryIterator(mPartitionSupplier, mMemoryContext);
	}

	@Override
	protected LongHashSetHeapSorter createHeapSorter(MemoryContext theMemoryContext) {
		return new LongHashSetHeapSorter(mMemoryContext);
	}

	@Override
	protected void sortAndSpill(LongOptimizedMultiInputIterator theDualMultiInputIterator) {

		// Opens the reader before the writer, and the writer's file is kept for onSpillingDone.
		openIndexReader();

		File aIndexFile = openIndexWriter();

		// Clears the collector so this spill starts from a fresh collector state.
		mOutputCollector.reset();

		try {
			doSortAndSpill(theDualMultiInputIterator);
		} finally {
			mPartitionsArea.get().resetMemoryParams();
			// Takes the total from the same counter given to the output collector in the
			// constructor.
			mPartitionsArea.get().setTotalSpilledBytes(mSpilledBytesCount.getValue());
			super.onSpillingDone(aIndexFile);
		}
	}

	@Override
	protected long calculateSpilledPartitionBytes(long thePartitionSpilledElementsCount) {
		// Converts an element count to bytes with exponent 3, matching the eight bytes of each
		// spilled long.
		return Utilities.multiplyLongPowerOfTwoAsLong(thePartitionSpilledElementsCount, 3);
	}

	@Override
	public LongTapeIterator keys() {
		// With nothing spilled, keys are served straight from memory and no spill happens.
		if (mPartitionsArea.get().getTotalSpilledBytes() == 0) {
			setIterating();
			mMemoryKeysIterator.reset();
			return mMemoryKeysIterator;
		}
		// Otherwise everything is first pushed to disk, so the disk iterator sees all keys.
		spillToTheDisk();
		setIterating();
		mDiskKeysIterator.reset();
		return mDiskKeysIterator;
	}

	@Override
	public boolean contains(long theValue) {
		checkTableForLookUp();
		// Puts the probe value into the shared hash table context, which the tape iterators read.
		// A true result from hasNext means the value was found on disk or in memory.
		mMemoryHashTape.initContext(theValue);
		try {
            return mElementsTapeIterator.hasNext();
        } finally {
			// Closes the iterator even when hasNext throws, so no reader is left open between
			// lookups.
			closeIterator();
		}
	}

	@Override
	public void spillLong(long theLongValue) {
		try {
			mOperationTracker.onStart(OperationType.SPILLING);
			// The blob iterator reads this value from the context, so it must be set before
			// sortAndSpill merges it with the disk data.
			mHashTableContext.setLongValue(theLongValue);
			sortAndSpill(mDualBlobMultiInputIterator);
		} finally {
			// The SPILLING operation is reported as done even if the spill fails.
			mOperationTracker.onDone(OperationType.SPILLING);
		}

	}

	@Override
	public void start() {
		setOpened();
		mDiskIterator.openResources();
	}

	@Override
	public void stop() {
		// This goes through the overridden setActive, so both key iterators are closed before the
		// disk resources.
		setActive();
		mDiskIterator.closeResources();
	}

	@Override
	public void reset() {
		// The key iterators are not reset here; keys() resets whichever one it returns.
		super.reset();
		mPartitionsArea.reset();
		mDiskIterator.reset();
		mOutputCollector.reset();
		mElementsTapeIterator.reset();
		mDualMultiInputIterator.reset();
		mDualBlobMultiInputIterator.reset();
	}

	@Override
	public void dispose() {
		super.dispose();
		mQuickSorter.dispose();
		mDiskIterator.dispose();
		mOutputCollector.reset();
		mElementsTapeIterator.dispose();
		mMemoryKeysIterator.dispose();
		mDiskKeysIterator.dispose();
		mDualMultiInputIterator.dispose();
		mDualBlobMultiInputIterator.dispose();
	}

	@Override
	public void setActive() {
		try {
			// Closes any key iterator left open by keys() before the base state changes; an
			// IOException stops the transition and is rethrown.
			mDiskKeysIterator.close();
			mMemoryKeysIterator.close();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
		super.setActive();
	}

	private LongOptimizedMultiInputIterator createDiskInputIterator() {
		// Reads the partitions that were spilled before, through the shared addressing-space
		// reader.
		return new LongHashSetDiskIterator(mPartitionsArea, mPartitionSupplier, mAddressingSpaceDefaultFileReader);
	}

	private LongOptimizedMultiInputIterator createLongBlobInputIterator() {
		// Yields the single long that spillLong stores in mHashTableContext.
		return new LongHashSetLongBlobIterator(mHashTableContext);
	}

	private CollectionIterator createMemoryIterator(MemoryContext theMemoryContext) {
		return new LongHashSetMemoryTapeIterator(mMemoryHashTape.getHashTableContext(), mOverFlowPartitionsArea, theMemoryContext);
	}

	private LongHashSetDiskTapeIterator createDiskIterator() {
		// Gets the memory index as well as the file reader.
		return new LongHashSetDiskTapeIterator(mPartitionsArea, mHashTableContext, mAddressingSpaceDefaultFileReader, mMemoryIndex);
	}

	private void closeIterator() {
		try {
			mElementsTapeIterator.close();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}
}
