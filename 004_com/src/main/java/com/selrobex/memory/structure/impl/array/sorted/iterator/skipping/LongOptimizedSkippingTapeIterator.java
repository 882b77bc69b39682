package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping;

import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.structure.search.LongOptimizedBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

/**
 * Skipping iterator over a sorted array with long keys: its index has 16-byte slots (the element's
 * address and its long key), searched by key to skip to the first element whose key is not below a
 * given long.
 */
public final class LongOptimizedSkippingTapeIterator extends BaseConventionalSkippingTapeIterator<LongOptimizedBinarySearcher> implements SorterLongOptimizedSkippingIterator {

    /**
     * 2^4 = 16 bytes per index slot.
     */
    private static final int SLOT_SIZE_BIT_POSITION = 4;

    public LongOptimizedSkippingTapeIterator(ConventionalAddressableTapeIterator theAddressableTapeIterator, LongOptimizedBinarySearcher theBinarySearcher, BinaryIndex theBinaryIndex) {
        super(theAddressableTapeIterator, theBinarySearcher, theBinaryIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean skipTo(long theLong) {
        checkOpen();
        if (mCurrentSlotNumber == Utilities.DUMMY_INDEX) {
            return false;
        }

        long aSlotNumber = mBinarySearcher.search(mCurrentSlotNumber, theLong, mBinaryIndex.slotsCount(), false);
        return handleSlot(aSlotNumber);
    }

    @Override
    public void initSorter(SortOrder theDirection, LongComparator theComparator) {
        mBinarySearcher.initSorter(theDirection, theComparator);
    }

    @Override
    public void initComparator(LongComparator theComparator) {
        mBinarySearcher.initComparator(theComparator);
    }

    @Override
    protected long getAddressBySlotNumber(long theSlotNumber) {
        return Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, SLOT_SIZE_BIT_POSITION);
    }
}
