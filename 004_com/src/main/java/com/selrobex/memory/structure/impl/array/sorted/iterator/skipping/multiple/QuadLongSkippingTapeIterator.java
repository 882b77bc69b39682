package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple;

import com.selrobex.memory.structure.QuadLongSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.QuadLongAddressableTapeIterator;
import com.selrobex.memory.structure.search.multiple.QuadLongSortedArrayBinarySearcher;
import com.selrobex.memory.util.Utilities;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;

/**
 * Skipping iterator over a tape whose slots are four longs each.
 */
public final class QuadLongSkippingTapeIterator extends BaseMultipleLongSkippingTapeIterator<QuadLongAddressableTapeIterator, QuadLongSortedArrayBinarySearcher> implements QuadLongSkippingIterator {

    /**
     * Constructor for iterator
     *
     * @param theAddressableTapeIterator Iterator for accessing data in array
     * @param theBinarySearcher          Binary Searcher for fast search algorithm
     * @param theBinaryIndex             binary index for storing index slots
     */
    public QuadLongSkippingTapeIterator(QuadLongAddressableTapeIterator theAddressableTapeIterator, QuadLongSortedArrayBinarySearcher theBinarySearcher, BinaryIndex theBinaryIndex) {
        super(theAddressableTapeIterator, theBinarySearcher, theBinaryIndex);
    }

    /**
     * Method for skipping to specific values iterator must move to next position
     *
     * @param theValue1 value to place when skipping
     * @param theValue2 value to place when skipping
     * @param theValue3 value to place when skipping
     * @param theValue4 value to place when skipping
     *
     * @return true if next value exist or false if it doesn't
     */
    @Override
    public boolean skipTo(long theValue1, long theValue2, long theValue3, long theValue4) {
        checkOpen();

        // A finished iterator stays finished until reset and is not searched.
        if (mCurrentSlotNumber == Utilities.DUMMY_INDEX) {
            return false;
        }

        // The search starts from the current slot and covers up to slotsCount().
        long aSlotNumber = mBinarySearcher.search(mCurrentSlotNumber, theValue1, theValue2, theValue3, theValue4, mBinaryIndex.slotsCount(), false);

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
        // Slots are four longs, 32 = 2^5 bytes wide, so slot 5 starts at byte 160.
        return Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 5);
    }

    /**
     * Frees all off iterator side resources
     */
    @Override
    public void dispose0() {
        super.dispose0();

        // The searcher is released on dispose only, after the base class closes the index.
        mBinarySearcher.dispose();
    }

    @Override
    public long current() {
        // All four values come from the element most recently read by the tape.
        return mAddressableTapeIterator.current();
    }

    @Override
    public long current2() {
        return mAddressableTapeIterator.current2();
    }

    @Override
    public long current3() {
        return mAddressableTapeIterator.current3();
    }

    @Override
    public long current4() {
        return mAddressableTapeIterator.current4();
    }

    @Override
    public void initSorter(final SortOrder theDirection, final QuadLongSortOrder theSortOrder) {
        mBinarySearcher.initSorter(theDirection, theSortOrder);
    }

    @Override
    public void initComparator(final LongComparator theComparator) {
        mBinarySearcher.initComparator(theComparator);
    }

    @Override
    public void initComparator2(final LongComparator theComparator) {
        mBinarySearcher.initComparator2(theComparator);
    }

    @Override
    public void initComparator3(final LongComparator theComparator) {
        mBinarySearcher.initComparator3(theComparator);
    }

    @Override
    public void initComparator4(final LongComparator theComparator) {
        mBinarySearcher.initComparator4(theComparator);
    }
}
