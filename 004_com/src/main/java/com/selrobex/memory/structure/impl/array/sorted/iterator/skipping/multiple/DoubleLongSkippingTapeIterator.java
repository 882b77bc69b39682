package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple;

import com.selrobex.memory.structure.DoubleLongSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.DoubleLongAddressableTapeIterator;
import com.selrobex.memory.structure.search.multiple.DoubleLongSortedArrayBinarySearcher;
import com.selrobex.memory.util.Utilities;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;

/**
 * Skipping iterator over a tape whose slots are two longs each.
 */
public final class DoubleLongSkippingTapeIterator extends BaseMultipleLongSkippingTapeIterator<DoubleLongAddressableTapeIterator, DoubleLongSortedArrayBinarySearcher> implements DoubleLongSkippingIterator {

    /**
     * Constructor for iterator
     *
     * @param theAddressableTapeIterator Iterator for accessing data in array
     * @param theBinarySearcher          Binary Searcher for fast search algorithm
     * @param theBinaryIndex             binary index for storing index slots
     */
    public DoubleLongSkippingTapeIterator(DoubleLongAddressableTapeIterator theAddressableTapeIterator, DoubleLongSortedArrayBinarySearcher theBinarySearcher, BinaryIndex theBinaryIndex) {
        super(theAddressableTapeIterator, theBinarySearcher, theBinaryIndex);
    }

    /**
     * Method for skipping to specific values iterator must move to next position
     *
     * @param theValue1 value to place when skipping
     * @param theValue2 value to place when skipping
     *
     * @return true if next value exist or false if it doesn't
     */
    @Override
    public boolean skipTo(long theValue1, long theValue2) {
        checkOpen();

        // An exhausted iterator is not searched again; it stays finished until reset.
        if (mCurrentSlotNumber == Utilities.DUMMY_INDEX) {
            return false;
        }

        // The search begins at the current slot rather than at slot 0.
        long aSlotNumber = mBinarySearcher.search(mCurrentSlotNumber, theValue1, theValue2, mBinaryIndex.slotsCount(), false);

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
        // Slots are two longs, 16 = 2^4 bytes wide, so slot 5 starts at byte 80.
        return Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 4);
    }

    /**
     * Frees all off iterator side resources
     */
    @Override
    public void dispose0() {
        // The searcher is freed only on dispose; close0 leaves it in place.
        super.dispose0();

        mBinarySearcher.dispose();
    }

    /**
     * @return most recently read element (returned by {@link #next})
     *
     * @inheritDoc
     */
    @Override
    public long current() {
        // Both values come from the element most recently read by the tape.
        return mAddressableTapeIterator.current();
    }

    /**
     * @return most recently read element (returned by {@link #next})
     *
     * @inheritDoc
     */
    @Override
    public long current2() {
        return mAddressableTapeIterator.current2();
    }

    @Override
    public void initSorter(final SortOrder theDirection, final DoubleLongSortOrder theSortOrder) {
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
}
