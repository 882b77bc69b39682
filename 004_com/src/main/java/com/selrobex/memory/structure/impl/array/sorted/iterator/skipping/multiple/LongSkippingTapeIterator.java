package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple;

import com.selrobex.memory.structure.LongSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.LongAddressableTapeIterator;
import com.selrobex.memory.structure.search.multiple.LongSortedArrayBinarySearcher;
import com.selrobex.memory.util.Utilities;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;

/**
 * Skipping iterator over a tape holding one long per slot.
 */
public final class LongSkippingTapeIterator extends BaseMultipleLongSkippingTapeIterator<LongAddressableTapeIterator, LongSortedArrayBinarySearcher> implements LongSkippingIterator {

    /**
     * Constructor for iterator
     *
     * @param theAddressableTapeIterator Iterator for accessing data in array
     * @param theBinarySearcher          Binary Searcher for fast search algorithm
     * @param theBinaryIndex             binary index for storing index slots
     */
    public LongSkippingTapeIterator(LongAddressableTapeIterator theAddressableTapeIterator, LongSortedArrayBinarySearcher theBinarySearcher, BinaryIndex theBinaryIndex) {
        super(theAddressableTapeIterator, theBinarySearcher, theBinaryIndex);
    }

    /**
     * Method for skipping to specific values iterator must move to next position
     *
     * @param theValue value to place when skipping
     *
     * @return true if next value exist or false if it doesn't
     */
    @Override
    public boolean skipTo(long theValue) {
        checkOpen();

        // Once exhausted, no further search is made until reset.
        if (mCurrentSlotNumber == Utilities.DUMMY_INDEX) {
            return false;
        }

        // The search range starts at the current slot, not at the beginning of the index.
        long aSlotNumber = mBinarySearcher.search(mCurrentSlotNumber, theValue, mBinaryIndex.slotsCount(), false);

        return handleSlot(aSlotNumber);
    }

    /**
     * Get address for iteration using slot number iterator must be implemented for every
     * implementation.
     *
     * @param theSlotNumber selected slot number
     *
     * @return address from slot
     */
    @Override
    protected long getAddressBySlotNumber(long theSlotNumber) {
        // Slots are one long, 8 = 2^3 bytes wide, so slot 5 starts at byte 40.
        return Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 3);
    }

    /**
     * Frees all off iterator side resources
     */
    @Override
    public void dispose0() {
        super.dispose0();

        // Freed only on dispose; close0 does not touch the searcher.
        mBinarySearcher.dispose();
    }

    /**
     * @return most recently read element (returned by {@link #next})
     *
     * @inheritDoc
     */
    @Override
    public long current() {
        return mAddressableTapeIterator.current();
    }

    @Override
    public void initSorter(final SortOrder theDirection, final LongComparator theSortOrder) {
        mBinarySearcher.initSorter(theDirection, theSortOrder);
    }

    @Override
    public void initComparator(final LongComparator theComparator) {
        mBinarySearcher.initComparator(theComparator);
    }
}
