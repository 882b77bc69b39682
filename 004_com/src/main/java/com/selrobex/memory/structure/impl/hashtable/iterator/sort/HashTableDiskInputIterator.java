/*
 * Walks spilled hash slots read one at a time from an addressing-space file, with their records
 * read from a separate data file. reset takes the slot count from the held partition's header or,
 * when no partition is held, from the partitions area's total spilled count. Each next consumes
 * one 24-byte slot record and loads it into the slot byte reader behind getInput. It also opens a
 * spilling input on the data file for the slot's first record, and hasNextDataInput with
 * getNextDataInput then step through the slot's remaining records. Both files are read forward
 * only, so calls must keep this order; input ids are ignored.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.hashtable.source.HashTableSlotByteReader;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Disk input iterator wrapper. It is able to wander over available spilled slots within the available
 * disk partitions and returns the data inputs stored for each slot.
 */
public final class HashTableDiskInputIterator implements ConventionalHashTableMultiInputIterator {

    // segment address (long), hash code (int), partition hash code (int), records count (long)
    private static final int SLOT_SIZE = 24;

    /**
     * Current spilling input over the data file; it is finished before another is created, because
     * all of them share mDataFileReader.
     */
    private HashTableTapeElementInput mTapeElementInput;

    private final FileReader mDataFileReader;

    private final PartitionsArea mPartitionsArea;

    private final HashTableSlotByteReader mHashTableSlotByteReader;

    private final ObjectSupplier<MemoryBlock> mPartitionHolder;

    private final HashTableTapeElementInputFactory mTapeElementInputFactory;

    private final FileReader mAddressingSpaceDefaultFileReader;

    private final boolean mUseBigEndian;

    /**
     * Slots left to read from the addressing file; set by reset and decremented by next.
     */
    private long mSlotsCounter;

    /**
     * Records of the current slot still to be handed out after the first one.
     */
    private long mRecordsCount;

    public HashTableDiskInputIterator(final MemoryContext theMemoryContext,
                                      final PartitionsArea thePartitionsArea,
                                      final MemoryBlockChainFactory theMemoryBlockChainFactory,
                                      final ObjectSupplier<MemoryBlock> thePartitionHolder,
                                      final FileReader theAddressingSpaceDefaultFileReader,
                                      final FileReader theDataFileReader) {
        mPartitionsArea = thePartitionsArea;
        mDataFileReader = theDataFileReader;
        mPartitionHolder = thePartitionHolder;
        mUseBigEndian = theMemoryContext.isUseBigEndian();
        mAddressingSpaceDefaultFileReader = theAddressingSpaceDefaultFileReader;
        mHashTableSlotByteReader = new HashTableSlotByteReader(theMemoryContext.isUseBigEndian(), SLOT_SIZE);
        mTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext,
                theMemoryBlockChainFactory);
    }

    @Override
    public boolean next(final int theInputId) {
        // With no slots left, the last data input is finished and the factory reset before the end
        // is signalled.
        if (mSlotsCounter <= 0) {
            finishCurrentInput();
            mTapeElementInputFactory.reset();
            return false;
        }
        // A whole slot record must be available; a short file is treated as an error rather than
        // as the end.
        if (!mAddressingSpaceDefaultFileReader.checkAvailable(SLOT_SIZE)) {
            throw new IllegalStateException("Can't read next slot - end of file");
        }
        --mSlotsCounter;
        finishCurrentInput();
        // Skips 16 bytes of the data file before the input for the slot's first record is opened.
        mDataFileReader.moveForward(16L);
        mTapeElementInput = createTapeElementInput();
        try {
            // Fields are read in the layout order given for SLOT_SIZE: long address, int hash
            // code, int partition hash code, long record count.
            final long theSegmentAddress = mAddressingSpaceDefaultFileReader.readLong();
            final int theHashCode = mAddressingSpaceDefaultFileReader.readInt();
            final int thePartitionHashCode = mAddressingSpaceDefaultFileReader.readInt();
            final long theRecordsCount = mAddressingSpaceDefaultFileReader.readLong();
            mHashTableSlotByteReader.setSlot(theSegmentAddress, theHashCode, thePartitionHashCode, theRecordsCount);
            // The first record is already served by getDataInput, so only the rest are counted;
            // for example, a count of 3 leaves 2, and hasNextDataInput then returns true twice.
            mRecordsCount = theRecordsCount - 1;
        } catch (final IOException theE) {
            throw Utilities.rethrow(theE);
        }
        return true;
    }

    @Override
    public HashTableTapeElementInput getInput(final int theInputId) {
        return createInput(theInputId, mTapeElementInputFactory);
    }

    @Override
    public HashTableTapeElementInput createInput(final int theInputId,
                                                 final HashTableTapeElementInputFactory theATapeElementInputFactory) {
        return mTapeElementInputFactory.createByteReaderInput(mHashTableSlotByteReader, mUseBigEndian);
    }

    @Override
    public HashTableTapeElementInput getDataInput(final int theInputId) {
        return mTapeElementInput;
    }

    @Override
    public boolean hasNextDataInput() {
        if (mRecordsCount == 0) {
            return false;
        }
        // Each true result consumes one remaining record, so it must be paired with exactly one
        // getNextDataInput.
        --mRecordsCount;
        return true;
    }

    @Override
    public HashTableTapeElementInput getNextDataInput() {
        // The previous record input is finished before the next one is opened on the same data
        // reader.
        finishCurrentInput();
        mTapeElementInput = createTapeElementInput();
        return mTapeElementInput;
    }

    private void finishCurrentInput() {
        if (mTapeElementInput != null) {
            mTapeElementInput.finish();
        }
        mTapeElementInput = null;
    }

    @Override
    public void reset() {
        mRecordsCount = 0;
        finishCurrentInput();
        if (mPartitionHolder.get() != null) {
            // Slot count stored as a long at offset 24 of the held partition's header.
            mSlotsCounter = mPartitionHolder.get().getHeader().getLong(24L);
        } else {
            // Falls back to the total spilled count across partitions, or 0 when the area holds
            // nothing.
            mSlotsCounter = mPartitionsArea.get() != null ? mPartitionsArea.get().getTotalSpilledElementsCount() : 0;
        }
    }

    @Override
    public void dispose() {
        mRecordsCount = 0;
        // Counters are zeroed so that next returns false without reading from either file.
        mSlotsCounter = 0;
        mTapeElementInput = null;
        mTapeElementInputFactory.dispose();
        SpillingUtil.close(mDataFileReader);
        SpillingUtil.close(mAddressingSpaceDefaultFileReader);
    }

    private HashTableTapeElementInput createTapeElementInput() {
        return mTapeElementInputFactory.createSpillingInput(mDataFileReader);
    }
}
