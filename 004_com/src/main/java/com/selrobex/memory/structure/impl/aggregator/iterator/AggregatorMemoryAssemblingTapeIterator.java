package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.iterator.MemoryTapeIterator;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.HashTableUtil;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Iterator for aggregator results on memory.
 * <p>
 * The class is based on {@link com.selrobex.memory.structure.impl.hashtable.iterator.MemoryTapeIterator}
 */
public final class AggregatorMemoryAssemblingTapeIterator extends MemoryTapeIterator implements
	ConventionalSegmentedTapeIterator {

	/**
	 * The number of records in the current segment
	 */
	private long mTotalCount;

	/**
	 * Creates new {@code AggregatorMemoryAssemblingTapeIterator}
	 *
	 * @param thePartitionsArea              - chain of partitions
	 * @param theOverFlowPartitionsArea      - chain of overflow partitions
	 * @param theMemoryHashComparator        {@link HashComparator}
	 * @param theOpenAddressingLongKey       - address open table
	 * @param theDataMemoryBlockChainHolder  - data {@link com.selrobex.memory.memoryblock.MemoryBlockChain}
	 *                                       with consequent registration of unique values
	 * @param theHashTableContext            - {@link ConventionalHashTableContext}
	 * @param theMemoryContext               - {@link MemoryContext}
	 */
	public AggregatorMemoryAssemblingTapeIterator(PartitionsArea thePartitionsArea,
												  MemoryBlockAddressArea theOverFlowPartitionsArea,
												  HashComparator theMemoryHashComparator,
												  ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingLongKey,
												  Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
												  ConventionalHashTableContext theHashTableContext,
												  MemoryContext theMemoryContext) {
		super(thePartitionsArea, theOverFlowPartitionsArea, theMemoryHashComparator, theOpenAddressingLongKey,
			theDataMemoryBlockChainHolder, theHashTableContext, theMemoryContext, false);
	}

	/**
	 * Returns {@code true} if the iterator has more elements.
	 *
	 * @return {@code true} if the iterator has more elements
	 * or {@code false} if the iteration has no more elements
	 */
	@Override
	public boolean hasNext0() {
		// A zero count, whether from nextSegment or reset0, means nothing to visit.
		if (mTotalCount == 0L) {
			return false;
		}
		finish();

		// Continues the chain of the current address before moving to another block.
		if (checkNextAddress(false)) { // new address corresponding to a key
			return true;
		}

		// If there is no mark on the qualifying data,
		// we move to the next partition with its overflow blocks in the loop.
		// So if there is no data left in the chain of partition overflow
		// blocks, we also move to the next 'frame' and resume the search.
		while (checkNextMemoryBlock()) {
			// Each new block starts at an element header.
			mIsElementHeader = true;

			// We apply the open addressing the method to the partition or to its additional block.
			mOpenAddressingTable.setMemoryAccessor(mPartitionMemoryBlock);
			// The payload holds the chain address stored by processPartition. Setting it to -1
			// afterwards makes each block yield its chain only once.
			mNextAddress = mOpenAddressingTable.payload(); // first chain address
			mOpenAddressingTable.setPayLoad(-1L); // sign of absence of address for the next hash

			if (checkNextAddress(true)) {
				return true;
			}
		}
		// All blocks are exhausted. reset0 sets mTotalCount to 0, so later calls return false at
		// once.
		reset0();
		return false;
	}

	/**
	 * Moves to the following segment of data, identical to the last returned value
	 *
	 * @return next segment can be got
	 */
	@Override
	public boolean nextSegment() {
		// With no partition in the context there is nothing to assemble.
		if (mHashTableContext.getPartition() == null) {
			return false;
		}
		setInitialState();
		checkActivate();
		mPartitionMemoryBlock = mHashTableContext.getPartitionOverFlowBlock();

		try {
			// If the overflow block is the partition itself, no segment is offered.
			if (mPartitionMemoryBlock == mHashTableContext.getPartition()) {
				return false;
			}
			long aTotalCount = 0;
			// We go through all chains of overflow pages starting from the main partition page
			while (checkNextMemoryBlock()) {
				aTotalCount += processPartition();
			}
			mTotalCount = aTotalCount;
			return aTotalCount > 0;
		} finally {
			// Restores the start block even on exception, so hasNext0 walks the same blocks the
			// counting pass visited.
			mPartitionMemoryBlock = mHashTableContext.getPartitionOverFlowBlock();
		}
	}

	/**
	 * Set assembly mode
	 *
	 * @param theKeyUniqueness assembly key uniqueness
	 */
	@Override
	public void setUniquenessMode(boolean theKeyUniqueness) {
		// The mode is kept both here and in the factory, because both processPartition and element
		// reading depend on it.
		mKeyUniqueness = theKeyUniqueness;
		mTapeElementInputFactory.setUniquenessMode(theKeyUniqueness);
	}

	/**
	 * Returns the partition {@code hashcode} to indicate if we should open a new partition.
	 *
	 * @return partition {@code hashcode}
	 */
	@Override
	public int partitionHashCode() {
		return mHashTableContext.getCachedPartitionHashCode();
	}

	/**
	 * Returns the {@code hashcode} value for the current value.
	 *
	 * @return {@code hashcode}
	 */
	@Override
	public int currentHashCode() {
		return mHashTableContext.getCachedHashCode();
	}

	/**
	 * Returns the {@code recordsCount} records for the current segment.
	 *
	 * @return records count
	 */
	@Override
	public long recordsCount() {
		return mTotalCount;
	}

	/**
	 * Dispose this resource, relinquishing any underlying resources.
	 */
	@Override
	public void dispose0() {
		super.dispose0();
		// Detaches the open addressing table from the last memory block it was pointed at.
		mOpenAddressingTable.setMemoryAccessor(null);
	}

	/**
	 * Checks if the next address exists.
	 *
	 * @param theElementHeader flag indicating that this pointer is the address of the element header
	 * @return could result in next address
	 */
	private boolean checkNextAddress(boolean theElementHeader) {
		// -1 marks the absence of an address.
		if (mNextAddress != -1L) {
			mIsElementHeader = theElementHeader; // sign, whether the current pointer is a pointer to a record header
			processNextAddress();
			return true;
		}
		return false;
	}

	/**
	 * Activates the iterator if it is not active yet.
	 */
	private void checkActivate() {
		if (!isActive) {
			isActive = true;
		}
	}

	/**
	 * Processes the current set of data segment elements partitioned to the common hash value.
	 *
	 * @return number of data elements returned in the current segment
	 */
	private long processPartition() {
		// first open addressing applied to current memory block
		mOpenAddressingTable.initOpenAddressing(mPartitionMemoryBlock);
		resetReader();
		long aTotalCount = 0L;
		boolean isActual = false;
		// we find the address to the chain corresponding to the selected hashcode (if available)
		long aSegmentCellAddress = mOpenAddressingTable.lookUpSlot(mHashTableContext.getKeyReader(),
			mHashTableContext.getCachedHashCode());

		// -1 means the key's hash has no slot in this block.
		if (aSegmentCellAddress != -1L) {
			// we are looking for the chain address in the storage
			long aSegmentAddress = mPartitionMemoryBlock.getLong(aSegmentCellAddress);

			// Only a non-negative stored value is taken as a chain address.
			if (aSegmentAddress >= 0) {
				isActual = true;

				// With non-unique keys a segment can hold several elements, so the count is read
				// from the segment header. With unique keys each found slot counts as one.
				if (!mKeyUniqueness) {
					// Reading the number of elements in the segment chain
					mTapeElementInputFactory.setUniquenessMode(false);
					mTapeElementInputFactory.setElementHeader(true);
					long aCount = mTapeElementInputFactory.createMemoryInput(mMemoryContext,
						mDataMemoryBlockChainHolder.get(), aSegmentAddress).getSegmentElementsCount();
					aTotalCount += aCount;
				}
				else {
					aTotalCount++;
				}
				// Positions the iterator on the chain head, which is an element header.
				mIsElementHeader = true;
				mNextAddress = aSegmentAddress;
				// mark the slot as a processed segment
				HashTableUtil.markPartitionSlot(mPartitionMemoryBlock, aSegmentCellAddress, aSegmentAddress);
				// transfer of a chain address as a payload to open addressing
				mOpenAddressingTable.setPayLoad(aSegmentAddress);
				// number of separate keys in open addressing (overflow count)
				mOpenAddressingTable.decrementSlotCount();
			}
		}

		// Clears the address state so hasNext0 finds nothing to follow from this block.
		if (!isActual) { // no address found for the key
			mIsElementHeader = false;
			mNextAddress = -1L;
			mOpenAddressingTable.setPayLoad(-1L);
		}
		return aTotalCount;
	}

	/**
	 * Reset internal state
	 */
	@Override
	public void reset0() {
		super.reset0();
		// Clearing the count makes hasNext0 return false until nextSegment counts again.
		mTotalCount = 0;
	}

	/**
	 * Closes this resource, relinquishing any underlying resources.
	 *
	 * @throws IOException in case underlying resource cannot be closed
	 */
	@Override
	public void close0() throws IOException {
		reset0();
	}
}
