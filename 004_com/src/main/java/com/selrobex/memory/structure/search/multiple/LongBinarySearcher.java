/*
 * Binary search over slots that each hold one long, compared with a replaceable comparator that
 * starts as Long::compare. search stores the value as the pivot and runs the inherited
 * binarySearch. compare reads the long at the slot's start and compares it with the pivot.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.structure.search.BaseBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public class LongBinarySearcher extends BaseBinarySearcher implements LongSortedArrayBinarySearcher {

    private long mPivot;
    private LongComparator mComparator = Long::compare;

    @Override
    protected int compare(long theSlotNumber) {
        try {
            // The slot number is scaled with exponent 3, matching one 8-byte long per slot. No
            // field offset is added, because the whole slot is the key.
            long aPosition = Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 3);
            mIndex.getSource().setPosition(aPosition);
            return mComparator.compare(mPivot, mIndex.getSource().readLong());
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long search(long theStartSlotNumber, long theValue, long theSlotCount, boolean theReturnIfOutOfRange) {
        mPivot = theValue;
        return binarySearch(theStartSlotNumber, theSlotCount, theReturnIfOutOfRange, mBinarySlotComparator);
    }

    @Override
    public void initSorter(SortOrder theDirection, LongComparator theComparator) {
        // initSorter also sets the comparator, so a later initComparator call replaces the one
        // given here.
        super.initSortOrder(theDirection);
        mComparator = theComparator;
    }

    @Override
    public void initComparator(LongComparator theLongComparator) {
        mComparator = theLongComparator;
    }
}
