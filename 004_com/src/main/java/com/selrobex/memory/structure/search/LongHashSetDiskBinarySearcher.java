/*
 * Binary search for a long value over a long hash set's sorted slots, where each slot is one
 * 8-byte long. A slot is read from the in-memory index when its offset lies inside it, and
 * otherwise from the disk index at the same computed offset. The value sought and the partition
 * whose header supplies the spilled-byte offset both come from the context given to the
 * constructor.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.hashtable.context.LongHashTableContext;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class LongHashSetDiskBinarySearcher extends BaseBinarySearcher implements LongHashSetBinarySearcher {

    private final ByteReader mMemoryIndex;
    private final LongHashTableContext mLongHashTableContext;

    public LongHashSetDiskBinarySearcher(final LongHashTableContext theLongHashTableContext, final ByteReader theMemoryIndex) {
        mMemoryIndex = theMemoryIndex;
        mLongHashTableContext = theLongHashTableContext;
        super.initSortOrder(SortOrder.ASC);
    }

    @Override
    public void init(BinaryIndex theIndex) {
        mIndex = theIndex;
    }

    @Override
    protected int compare(long theSlotNumber) {
        final long aDiskPosition = getPartitionDiskIndexPosition(theSlotNumber);
        final long aMemoryPosition = getPartitionMemoryIndexPosition(theSlotNumber);

        try {
            final long aLongValue = readLongValue(aMemoryPosition, aDiskPosition);

            // Compares the context's value with the slot's value using LongComparator.DEFAULT, in
            // ascending order.
            return LongComparator.DEFAULT.compare(mLongHashTableContext.getLongValue(), aLongValue);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    private long readLongValue(final long theMemoryPosition, final long theDiskPosition) throws IOException {
        // Memory and disk use the same 8-byte layout, so only the source differs.
        if (theMemoryPosition < mMemoryIndex.length()) {
            mMemoryIndex.setPosition(theMemoryPosition);
            return mMemoryIndex.readLong();
        }
        mIndex.getSource().setPosition(theDiskPosition);
        return mIndex.getSource().readLong();
    }

    /**
     * Rounds the spilled bytes down to whole slots and then back to bytes: 64 spilled bytes and
     * slot 2 give (8 + 2) * 8 = 80, the same offset as the disk position 64 + 2 * 8.
     */
    private long getPartitionMemoryIndexPosition(final long theSlotNumber) {

        final long aPreviouslySpilledBytes = getTotalSpilledBytesPerPartition();
        // how many slots was saved on disk
        final long aDiskSlotCount = Utilities.divideLongPowerOfTwoAsLong(aPreviouslySpilledBytes, 3);
        // now too know how much bytes was written in memory we have to shift
        return Utilities.multiplyLongPowerOfTwoAsLong(((aDiskSlotCount + theSlotNumber)), 3);
    }

    private long getPartitionDiskIndexPosition(final long theSlotNumber) {
        return getTotalSpilledBytesPerPartition() + Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 3);
    }

    private long getTotalSpilledBytesPerPartition() {

        // Without a partition, both offsets start at 0.
        if (mLongHashTableContext.getPartition() != null) {
            // total length of the hash index including the header
            return mLongHashTableContext.getPartition().getHeader().getLong(16L);
        }

        return 0;
    }

    @Override
    public long search(LongHashTableContext theHashTableContext, long theSlotCount) {
        // The context argument is not read; compare uses the context held since construction.
        return super.binarySearch(0, theSlotCount, true, false, mBinarySlotComparator);
    }

    @Override
    public long getActualLongValue() {
        // Returns the sought value from the context, not a value read from a slot.
        return mLongHashTableContext.getLongValue();
    }

    @Override
    public void initSorter(SortOrder theDirection, LongComparator theComparator) {
        // Only the direction is applied; comparisons keep using LongComparator.DEFAULT.
        super.initSortOrder(theDirection);
    }

    @Override
    public void initComparator(LongComparator theLongComparator) {

    }
}
