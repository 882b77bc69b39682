package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple;

import com.selrobex.memory.structure.TripleLongSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.TripleLongAddressableTapeIterator;
import com.selrobex.memory.structure.search.multiple.TripleLongSortedArrayBinarySearcher;
import com.selrobex.memory.util.Utilities;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;

/**
 * Skipping iterator over a tape whose slots are three longs each.
 */
public final class TripleLongSkippingTapeIterator extends BaseMultipleLongSkippingTapeIterator<TripleLongAddressableTapeIterator, TripleLongSortedArrayBinarySearcher> implements TripleLongSkippingIterator {

    /**
     * Constructor for iterator
     *
     * @param theAddressableTapeIterator Iterator for accessing data in array
     * @param theBinarySearcher          Binary Searcher for fast search algorithm
     * @param theBinaryIndex             binary index for storing index slots
     */
    public TripleLongSkippingTapeIterator(TripleLongAddressableTapeIterator theAddressableTapeIterator, TripleLongSortedArrayBinarySearcher theBinarySearcher, BinaryIndex theBinaryIndex) {
        super(theAddressableTapeIterator, theBinarySearcher, theBinaryIndex);
    }

    /**
     * Method for skipping to specific values iterator must move to next position
     *
     * @param theValue1 value to place when skipping
     * @param theValue2 value to place when skipping
     * @param theValue3 value to place when skipping
     *
     * @return true if next value exist or false if it doesn't
     */
    @Override
    public boolean skipTo(long theValue1, long theValue2, long theValue3) {
        checkOpen();

        // Once exhausted, skipTo returns false at once, without searching.
        if (mCurrentSlotNumber == Utilities.DUMMY_INDEX) {
            return false;
        }

        // The search starts at the current slot rather than at slot 0.
        long aSlotNumber = mBinarySearcher.search(mCurrentSlotNumber, theValue1, theValue2, theValue3, mBinaryIndex.slotsCount(), false);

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
        // 24 bytes per slot is not a power of two, so the address is multiplied directly: slot 5
        // starts at byte 120.
        return theSlotNumber * Long.BYTES * 3;
    }

    /**
     * Frees all off iterator side resources
     */
    @Override
    public void dispose0() {
        super.dispose0();

        // The searcher is freed on dispose only, not on close.
        mBinarySearcher.dispose();
    }

    @Override
    public long current() {
        // All three values come from the element most recently read by the tape.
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
    public void initSorter(final SortOrder theDirection, final TripleLongSortOrder theSortOrder) {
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
}
