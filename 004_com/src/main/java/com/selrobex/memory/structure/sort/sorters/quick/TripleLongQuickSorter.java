/*
 * Quicksorts fixed 24-byte records by up to three long keys against a cached pivot, like the
 * four-key sorter but over a flat address space. addressOfIndex multiplies the index by the slot
 * size, and every key is read through the source accessor's readLong. initSorter sets the key
 * offsets first, and the initComparator methods may replace the ascending defaults. Then
 * readCurrent caches a pivot and compare checks one record against it.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;
import com.selrobex.memory.structure.sort.sorters.TripleLongSorterInitiator;
import com.selrobex.memory.util.Utilities;

public final class TripleLongQuickSorter extends BaseMultipleLongBaseQuickSorter<TripleLongSortOrder> implements TripleLongSorterInitiator {
    private int mOffset;
    private int mOffset1;
    private int mOffset2;
    private int mRealOffset2;

    private long mPivotLongValue;
    private long mPivotLongValue1;
    private long mPivotLongValue2;

    private LongComparator mLongComparator = Long::compare;
    private LongComparator mLongComparator2 = Long::compare;
    private LongComparator mLongComparator3 = Long::compare;

    public TripleLongQuickSorter() {
        // 24 bytes holds three 8-byte longs.
        super(24);
    }

    @Override
    protected int compare(final long theIndex) {
        final long aAddress = addressOfIndex(theIndex);
        // The second key is read only when the first ties with the pivot, and the third only when
        // the second ties too, giving a lexicographic order.
        int aComp = mLongComparator.compare(mSourceAccessor.readLong(aAddress + mOffset), mPivotLongValue);
        if (aComp == 0) {
            aComp = mLongComparator2.compare(mSourceAccessor.readLong(aAddress + mOffset1), mPivotLongValue1);
            if (aComp == 0) {
                final int aOffset2 = mOffset2;
                // A negative mOffset2 turns the third key off, leaving the second key's result.
                if (aOffset2 >= 0) {
                    aComp = mLongComparator3.compare(mSourceAccessor.readLong(aAddress + aOffset2), mPivotLongValue2);
                }
            }
        }
        return aComp;
    }

    @Override
    protected long addressOfIndex(final long theIndex) {
        // Record i starts at i times the slot size: with 24-byte slots, index 3 starts at 72 and
        // its second key sits at 72 + mOffset1.
        return theIndex * mSlotSize;
    }

    @Override
    protected void readCurrent(final long theIndex) {
        final long aAddress = addressOfIndex(theIndex);

        mPivotLongValue = mSourceAccessor.readLong(aAddress + mOffset);
        mPivotLongValue1 = mSourceAccessor.readLong(aAddress + mOffset1);
        // mRealOffset2 is read even when mOffset2 is negative and the third key is unused by
        // compare.
        mPivotLongValue2 = mSourceAccessor.readLong(aAddress + mRealOffset2);
    }

    @Override
    public void initSorter(final SortOrder theDirection, final TripleLongSortOrder theSortOrder) {
        // Run before sorting, since the offsets start at zero.
        super.initSorter(theDirection, theSortOrder);
        mOffset = theSortOrder.getOffset();
        mOffset1 = theSortOrder.getOffset1();
        mOffset2 = theSortOrder.getOffset2();
        mRealOffset2 = theSortOrder.getRealOffset2();
    }

    @Override
    public void initComparator3(final LongComparator theComparator) {
        // Wrapped through Utilities.getComparator before being stored; it is only used while
        // mOffset2 is non-negative.
        this.mLongComparator3 = Utilities.getComparator(theComparator);
    }

    @Override
    public void initComparator2(final LongComparator theComparator) {
        this.mLongComparator2 = Utilities.getComparator(theComparator);
    }

    @Override
    public void initComparator(final LongComparator theComparator) {
        this.mLongComparator = Utilities.getComparator(theComparator);
    }
}
