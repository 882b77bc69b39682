/*
 * Base for sorters that order slots by a long key stored at a fixed offset inside each slot.
 * readCurrent caches the pivot's key together with the block index and block offset held in the
 * slot's first two ints, and compare checks each slot's key against it with a LongComparator. No
 * comparator is set by default, so initSorter or initComparator must run before compare.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

public abstract class LongOptimizedBaseSorter<S> extends BasePower2SlotSorter<S> implements LongSorterInitiator {
    /**
     * Package-visible so subclasses can locate the pivot's element when keys tie.
     */
    int mPivotBlockIndex;
    int mPivotBlockOffset;
    long mPivotLongValue;

    private final int mLongValueOffset;
    protected LongComparator mComparator;

    LongOptimizedBaseSorter(int theSlotSize, int theSlotSizeBitPosition, int theLongValueOffset) {
        super(theSlotSize, theSlotSizeBitPosition);
        // The key offset is added to each slot address when the long key is read.
        mLongValueOffset = theLongValueOffset;
    }

    @Override
    protected void readCurrent(long theIndex) {
        long aAddress = addressOfIndex(theIndex);
        mPivotBlockIndex = blockIndexAtAddress(aAddress);
        mPivotBlockOffset = blockOffsetAtAddress(aAddress);
        mPivotLongValue = mSourceAccessor.readLong(aAddress + mLongValueOffset);
    }

    @Override
    public void initSorter(SortOrder theDirection, LongComparator theComparator) {
        setDirection(theDirection);
        mComparator = theComparator;
    }

    @Override
    public void initComparator(LongComparator theLongComparator) {
        mComparator = theLongComparator;
    }

    @Override
    protected int compare(long theIndex) {
        return mComparator.compare(longValue(theIndex), mPivotLongValue);
    }

    protected long longValue(long theIndex) {
        long aAddress = addressOfIndex(theIndex);
        // Reads the same key position that readCurrent uses for the pivot, so both sides of a
        // comparison come from the same slot field.
        return mSourceAccessor.readLong(aAddress + mLongValueOffset);
    }

    int blockOffsetAtAddress(long theAddress) {
        // The block offset is the int at byte 4 of the slot, and the block index is the int at
        // byte 0.
        return mSourceAccessor.readInt(theAddress + 4L);
    }

    int blockIndexAtAddress(long theAddress) {
        return mSourceAccessor.readInt(theAddress);
    }
}
