package com.selrobex.memory.structure.search;

import com.selrobex.memory.structure.search.multiple.LongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Binary Searcher which searches in long value range
 */
public class LongOptimizedBinarySearcher extends BaseBinarySearcher implements LongSortedArrayBinarySearcher {

    /**
     * pivot value
     */
    private long mPivot;

    /**
     * comparator used to compare long values
     */
    private LongComparator mComparator = Long::compare;

    /**
     * Slots are 16 bytes wide (1 << 4), and the compared long sits at offset 8 within each slot.
     */
    private static final int SLOT_SIZE_BIT_POSITION = 4;


    @Override
    public long search(long theStartSlotNumber, long theValue, long theSlotCount, boolean theReturnIfOutOfRange) {
        // compare reads the pivot, so it must be set before the search runs.
        mPivot = theValue;
        return binarySearch(theStartSlotNumber, theSlotCount, theReturnIfOutOfRange, mBinarySlotComparator);
    }

    /**
     * compares current pivot element against one extracted from file
     *
     * @param theSlotNumber number of slot used to extract data to compare
     * @return result of comparison
     */
    @Override
    protected int compare(long theSlotNumber) {
        try {
            // Example: slot 3 reads the long at 3 * 16 + 8 = 56.
            long aPosition = Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, SLOT_SIZE_BIT_POSITION) + 8L;
            mIndex.getSource().setPosition(aPosition);
            return mComparator.compare(mPivot, mIndex.getSource().readLong());
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void initSorter(SortOrder theDirection, LongComparator theComparator) {
        super.initSortOrder(theDirection);
        // Replaces the default Long::compare together with the direction.
        mComparator = theComparator;
    }

    @Override
    public void initComparator(LongComparator theLongComparator) {
        // Changes only the comparator; the direction set by initSorter stays.
        mComparator = theLongComparator;
    }

}
