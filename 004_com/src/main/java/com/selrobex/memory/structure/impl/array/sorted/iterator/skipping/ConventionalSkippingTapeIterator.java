/*
 * Skipping iterator over a sorted array whose index has one 8-byte address entry per slot. Each
 * skipTo opens the base iterator if needed and binary-searches from the current slot up to
 * slotsCount, either on raw bytes or on a typed element with its comparator. It then hands the
 * result to handleSlot, which repositions the addressable iterator. initSorter passes the sort
 * order and comparator straight to the searcher, so it should run before any search relies on
 * them.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectReader;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.structure.search.SortedArrayBinarySearcher;
import com.selrobex.memory.util.Utilities;

import java.util.Comparator;
import com.selrobex.memory.structure.sort.SortOrder;

public final class ConventionalSkippingTapeIterator extends BaseConventionalSkippingTapeIterator<SortedArrayBinarySearcher> implements SorterSkippingIterator {

    public ConventionalSkippingTapeIterator(ConventionalAddressableTapeIterator theAddressableTapeIterator, SortedArrayBinarySearcher theSortedArrayBinarySearcher, BinaryIndex theBinaryIndex) {
        super(theAddressableTapeIterator, theSortedArrayBinarySearcher, theBinaryIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean skipTo(ByteReader theByteReader) {
        checkOpen();
        // Once no slot is current, after exhaustion or an earlier miss, every skip fails at once
        // without searching.
        if (mCurrentSlotNumber == Utilities.DUMMY_INDEX) {
            return false;
        }

        // The search starts at the current slot, so skips only move forward from where reading
        // stands.
        long aSlotNumber = mBinarySearcher.search(mCurrentSlotNumber, theByteReader, mBinaryIndex.slotsCount(), false);
        return handleSlot(aSlotNumber);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> boolean skipTo(T theElement, Comparator<T> theComparator, ObjectReader theObjectReader) {
        checkOpen();
        // Same guard as the byte-based skip: with no current slot, the typed skip returns false
        // before any search.
        if (mCurrentSlotNumber == Utilities.DUMMY_INDEX) {
            return false;
        }

        long aSlotNumber = mBinarySearcher.search(mCurrentSlotNumber, theElement, theComparator, theObjectReader, mBinaryIndex.slotsCount(), false);
        return handleSlot(aSlotNumber);
    }

    @Override
    protected long getAddressBySlotNumber(long theSlotNumber) {
        // Scales the slot by 2^3 to match the 8-byte index entries; slot 5 gives address 40.
        return Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 3);
    }

    @Override
    public void initSorter(SortOrder theDirection, com.selrobex.memory.structure.Comparator theComparator) {
        mBinarySearcher.initSorter(theDirection, theComparator);
    }
}
