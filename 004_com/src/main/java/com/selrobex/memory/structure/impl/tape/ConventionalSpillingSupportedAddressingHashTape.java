/*
 * Stores elements on a spillable data tape and indexes them by hash in partitioned open-addressing
 * tables held by a memory hash tape. put and putUnique first load the reader into the hash tape's
 * context, which provides the hash code and partition read later. writeDataAddressToAddressSpace,
 * overridden here, puts an element's address into the current partition's table and then calls
 * addNewElement for a new key or appendElement for an existing key. In multi-value mode each
 * element is followed by a next pointer, its own address, a repetition counter and an end flag,
 * and the segment length stored at the element's start is updated as values are added.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.ConventionalMemoryHashTapeImpl;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Base class which represents a tape, where elements can be accessed by a corresponding
 * address assigned to them. Every element can contains payload element.
 */
public abstract class ConventionalSpillingSupportedAddressingHashTape<T extends Collection>
		extends ConventionalSpillingSupportedAddressingTape<T> {
	protected final ConventionalMemoryHashTape mMemoryHashTape;
	
	/**
	 * This initializer can use mMemoryBlockChainFactory because BaseTape's constructor has already
	 * set it.
	 */
	protected final PartitionsArea mPartitionsArea = new PartitionsArea(
			mMemoryBlockChainFactory, new MemoryBlockAddressArea(mMemoryBlockChainFactory));

	/**
	 * The overflow area is the one owned by mPartitionsArea, not a separate instance.
	 */
	protected final MemoryBlockAddressArea mOverFlowPartitionsArea = mPartitionsArea.getOverFlowPartitionsArea();

	protected ConventionalSpillingSupportedAddressingHashTape(final int theSpillingBufferSize,
	                                                          final MemoryContext theMemoryContext,
															  final int theDefaultPartitionCount,
	                                                          final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
	                                                          final Comparator theDefaultComparator,
	                                                          final CollectionFactory<T> theCollectionFactory,
	                                                          final OperationTracker theOperationTracker) {
		super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy,
		      theCollectionFactory,
		      theOperationTracker);

		// The hash tape shares the partitions area, context, data area accessor and chain factory
		// with this tape.
		mMemoryHashTape = new ConventionalMemoryHashTapeImpl(mPartitionsArea, mMemoryContext,
		                                                     theDefaultPartitionCount, theDefaultComparator,
		                                                     mDataAreaAccessor, theMemoryTypeUsageStrategy,
		                                                     mMemoryBlockChainFactory);
	}

	public void put(final ByteReader theReader) throws IOException {
		// Context loading comes before append so the hash code and partition used when the
		// element's address is stored belong to this reader.
		mMemoryHashTape.initContext(theReader);
		append(theReader);
	}

	/**
	 *
	 * @param theAddressBlock partition block
	 * @param theSegmentDataAddress address of data segments
	 * @param theHashCodeCellAddress hash code cell address in hash table, negative if the key already exists
	 */
	protected void handleOpenAddressingPut(final MemoryBlock theAddressBlock, final long theSegmentDataAddress, final int theHashCodeCellAddress) {
		// A negative cell address means the key is already in the table, so the value joins that
		// key's segment; any other value starts a new element.
		if (theHashCodeCellAddress < 0) {
			appendElement(theAddressBlock, theSegmentDataAddress, theHashCodeCellAddress);
		} else {
			addNewElement(theAddressBlock, theSegmentDataAddress, theHashCodeCellAddress);
		}
	}

	@Override
	protected boolean checkAvailableAddressSpace() {
		// resize is tried only when checkExpansionThreshold returns false; the result is true if
		// either succeeds.
		return mMemoryHashTape.checkExpansionThreshold()
				|| resize();
	}

	@Override
	public void dispose(int theId) {
		// The base dispose releases the collection and clears mId first; the partitions for the
		// same id and the hash tape are freed after it.
		super.dispose(theId);

		mPartitionsArea.dispose(theId);
		mMemoryHashTape.dispose();
	}

	protected boolean putUnique(final ByteReader theReader) throws IOException {
		try {
			return ensureUnique(theReader);
		} finally {
			// Clears the payload slot that searchSlot stored, whether ensureUnique returns or
			// throws.
			mMemoryHashTape.getInitiatedOpenAddressingTable().setPayLoad(-1L);
		}
	}

	/**
	 *
	 * @param theReader the source {@link ByteReader}
	 * @return whether the element has been added into data area.
	 *
	 */
	protected boolean ensureUnique(final ByteReader theReader) throws IOException {
		// With no partition there is no table to check, so the element is appended as new.
		if (mMemoryHashTape.getPartition() == null) {
			super.append(theReader);
			return true;
		}

		final ConventionalOpenAddressingTable<MemoryBlock> aOpenAddressingTable =
				mMemoryHashTape.getInitiatedOpenAddressingTable();
		final int aSlotHashCodeAddress = searchSlot(theReader);
		// Only a positive slot address leads to insertion; zero or negative returns false and
		// appends nothing.
		if (aSlotHashCodeAddress > 0) {
			if (!aOpenAddressingTable.checkExpansionThreshold()) {
				if (!resize()) {
					// If the table cannot grow, the tape is spilled to disk instead.
					spillTapeToTheDisk();
				}

				// Growing or spilling changes the table, so the context is loaded again and the
				// slot searched again to refresh the stored payload.
				mMemoryHashTape.initContext(theReader);
				searchSlot(theReader);
			}
			super.append(theReader);
			return true;
		}

		return false;
	}

	private void addNewElement(final MemoryBlock theAddressBlock, final long theSegmentAddress,
	                           final int theHashCodeCellAddress) {
		// In unique-key mode the multi-value suffix is skipped and only the hash code is recorded.
		if (!isKeyUnique()) {
        	final long aElementOffset = theSegmentAddress;

            // update the length of segment
            writeLong(aElementOffset, readLong(aElementOffset) + 8 + 8 + 8 + 1);

            // next is <-1> pointer to the next element
            appendLong(-1L);

			// next is current element address
            appendLong(theSegmentAddress);

			//  next 1 - repetition counter
			appendLong(1L);

			// an endElement, if it is endElement, then next is 1 else next is 0
            appendByte((byte) 1);
        }

		// Stores the hash code for the new element in the partition's table.
		updatePartitionHashCode(theAddressBlock, theHashCodeCellAddress);
	}

	/**
	 * @param theSegmentAddress address of segment
	 * @param theHashCodeAddress hash code cell address
	 *
	 */
	private void appendElement(final MemoryBlock theAddressBlock, final long theSegmentAddress, final int theHashCodeAddress) {
		final ConventionalOpenAddressingTable<MemoryBlock> aOpenAddressingTable =
				mMemoryHashTape.getInitiatedOpenAddressingTable();

		// The cell address arrives negated for an existing key; Math.abs turns it back into the
		// slot whose segment is used.
		final long aSegmentCellAddress = aOpenAddressingTable.getSegmentCellAddress(Math.abs(theHashCodeAddress));
		final long aElementLength = readLong(theSegmentAddress);
		final long aHeadElementCountElementAddress =
				mMemoryHashTape.mergeElements(theSegmentAddress, theAddressBlock, aSegmentCellAddress, aElementLength);

		// The head element's value count goes up by one, for example from 1 to 2 when a second
		// value is added.
		final long aNewValueCount = 1 + readLong(aHeadElementCountElementAddress);
		writeLong(aHeadElementCountElementAddress, aNewValueCount);

		// segment size grows by the pointer to the next element (8 bytes) + 1 byte end element flag.
		writeLong(theSegmentAddress, readLong(theSegmentAddress) + 8 + 1);

		// next is <-1> pointer to the next element
		appendLong(-1L);

        // Flag 0 marks this appended element as not the end element.
        appendByte((byte) 0);
	}

	public void setComparator(Comparator theComparator) {
		mMemoryHashTape.setComparator(theComparator);
	}

	protected int create() {
		// The hash tape is created before the base tape, and the base tape's id is returned.
		mMemoryHashTape.createTape();
		return super.createTape();
	}

	protected boolean resize() {
		return mMemoryHashTape.resize();
	}

	private int searchSlot(ByteReader theReader) {
		final ConventionalOpenAddressingTable<MemoryBlock> aOpenAddressingTable =
				mMemoryHashTape.getInitiatedOpenAddressingTable();

		int aSlotHashCodeAddress = aOpenAddressingTable.searchSlot(theReader,
		                                                           mMemoryHashTape.getHashCode());

		// The slot found is kept as the table's payload for later steps; putUnique resets it to
		// -1.
		aOpenAddressingTable.setPayLoad(aSlotHashCodeAddress);

		return aSlotHashCodeAddress;
	}

	protected void updatePartitionHashCode(final MemoryBlock theAddressBlock, int theHashCodeCellAddress) {
		mMemoryHashTape.updatePartitionHashCode(theAddressBlock, theHashCodeCellAddress);
	}

	protected boolean isKeyUnique() {
		// Returns false here, so new elements get the multi-value suffix and its 25-byte
		// reservation; an override returning true skips both.
		return false;
	}

	public void calculateDefaultPartitionCount(final int theEstimatedKeysCount) {
		mMemoryHashTape.calculateDefaultPartitionCount(theEstimatedKeysCount);
	}

	/**
	 * Writes address of the data(location inside tape byte data array) to the address space.
	 *
	 * @param theBlockIndex index of the data block where the data is located.
	 * @param theOffset offset of the data inside the block
	 */
	@Override
	protected void writeDataAddressToAddressSpace(final int theBlockIndex, final int theOffset) throws IOException {
		final ConventionalOpenAddressingTable<MemoryBlock> aOpenAddressingTable =
				mMemoryHashTape.getInitiatedOpenAddressingTable();
		// Packs the block index and offset into one address using the block size bit position.
		final long aElementAddress = Utilities.calculateAddress(theBlockIndex, theOffset, blockSizeBitPosition());

		if (!isKeyUnique()) {
			// Ensures the 25 bytes that addNewElement may append (three longs and one byte) are
			// available before the table insert.
			checkBytesAvailable(8 + 8 + 8 + 1);
		}

		// The comparator's uniqueness mode is saved, set to true for putIfAbsent and restored in
		// finally even if the insert throws.
		boolean aUniqueness = mMemoryHashTape.getHashComparator().getUniquenessMode();
		try {
			mMemoryHashTape.getHashComparator().setRightUniquenessMode(true);

			final int aHashCodeCellAddress = aOpenAddressingTable.putIfAbsent(aElementAddress, mMemoryHashTape.getHashCode());
			handleOpenAddressingPut(mMemoryHashTape.getPartition(), aElementAddress, aHashCodeCellAddress);
		} finally {
			mMemoryHashTape.getHashComparator().setRightUniquenessMode(aUniqueness);
		}
	}


	@Override
	protected <TT> void spillBlob(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
		// Blob spilling is not supported by this tape; both overloads throw.
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	protected void spillBlob(ByteReader theDataReader) throws IOException {
		throw new UnsupportedOperationException("not implemented");
	}

	protected void checkBytesAvailable(long theBytesCount) {
		int aDstOffset = mDataMemoryBlockChain.currentBlockOffset();
		// Space left in the current block; with block size 1024 and offset 1010 it is 14 bytes.
		int aAvailable = mDataMemoryBlockChain.current() == null ? -aDstOffset : blockSize() - aDstOffset;
		if (aAvailable >= theBytesCount) {
			return;
		}

		// Continuing the example, 25 needed minus 14 available leaves 11 bytes, so one more block
		// is checked.
		long aRemaining = theBytesCount - aAvailable;

		do {
			if (!mDataMemoryBlockChain.checkNext()) {
				// Fails as soon as the chain cannot provide the next block before the remaining
				// bytes are covered.
				throw new OutOfMemoryException("no enough memory");
			}
			aRemaining -= blockSize();

		} while (aRemaining > 0);
	}
}
