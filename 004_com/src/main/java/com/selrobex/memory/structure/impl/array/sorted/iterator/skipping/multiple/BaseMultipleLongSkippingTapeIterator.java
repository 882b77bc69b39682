package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple;

import com.selrobex.memory.structure.BaseIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.LongAddressableTapeIterator;
import com.selrobex.memory.structure.search.BinarySearcher;
import com.selrobex.memory.structure.search.SearchUtils;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Skips along a sorted tape slot by slot. A binary searcher picks the target slot and an
 * addressable tape iterator reads it. A slot number of Utilities.DUMMY_INDEX marks the iterator as
 * exhausted.
 */
abstract class BaseMultipleLongSkippingTapeIterator<I extends LongAddressableTapeIterator, S extends BinarySearcher> extends BaseIterator {

    /**
     * Boolean to keep open status of iterator
     */
    protected boolean mIsOpen;

    /**
     * Current slot number
     */
    protected long mCurrentSlotNumber;

    /**
     * Binary Index with actual index array
     */
    protected final BinaryIndex mBinaryIndex;


    /**
     * Binary Searcher for skipping and searching operations
     */
    protected final S mBinarySearcher;

    /**
     * Addressable Tape iterator
     */
    protected final I mAddressableTapeIterator;

    BaseMultipleLongSkippingTapeIterator(I theAddressableTapeIterator, S theBinarySearcher, BinaryIndex theBinaryIndex) {
        mBinaryIndex = theBinaryIndex;
        mBinarySearcher = theBinarySearcher;
        mAddressableTapeIterator = theAddressableTapeIterator;
    }

    /**
     * Method will return true or false if next element exists. Delegate call to AddressableIterator hasNext method
     *
     * @return true if next element exists
     */
    @Override
    public boolean hasNext0() {
        // A closed or finished iterator never reports further elements.
        if (mCurrentSlotNumber == Utilities.DUMMY_INDEX || !mIsOpen) {
            return false;
        }

        if (mAddressableTapeIterator.hasNext()) {
            return true;
        }

        mCurrentSlotNumber = Utilities.DUMMY_INDEX;
        // -1 ends a memory-backed tape. A disk-backed tape ignores non-positive addresses and is
        // stopped by the DUMMY_INDEX check instead.
        mAddressableTapeIterator.gotoAddress(-1);

        return false;
    }

    /**
     * Reset iterator to particular position
     */
    @Override
    public void reset0() {
        // Opening first makes sure the searcher is initialised before any later skipTo.
        checkOpen();
        mCurrentSlotNumber = 0L;
        // On disk, gotoAddress(0) leaves the position alone, so the reset() that follows is what
        // rewinds it.
        mAddressableTapeIterator.gotoAddress(0L);
        mAddressableTapeIterator.reset();

    }

    /**
     * Closes iterator and underlying resources
     */
    @Override
    protected void close0() throws IOException {
        closeIterator();
        mAddressableTapeIterator.close();
    }

    /**
     * Gets next sorted tape value. Delegates call to AddressableTapeIterator next method
     *
     * @return next value
     */
    public long next() {
        iterateNext();

        // The slot counter moves before the value is read. When the counter reaches the end, the
        // read below still returns that last element.
        this.mCurrentSlotNumber++;

        if (mCurrentSlotNumber == mBinaryIndex.slotsCount()) {
            this.mCurrentSlotNumber = Utilities.DUMMY_INDEX;
        }

        return mAddressableTapeIterator.next();
    }

    /**
     * Frees all of the iterator side resources
     */
    @Override
    public void dispose0() {
        closeIterator();
        mAddressableTapeIterator.dispose();
    }

    /**
     * Get address for iteration using slot number iterator must be implemented for every
     * implementation.
     *
     * @param theSlotNumber selected slot number
     *
     * @return address from slot
     */
    protected abstract long getAddressBySlotNumber(long theSlotNumber);

    /**
     * Open index if index is not open when doing first search
     */
    protected void checkOpen() {
        if (!mIsOpen) {
            this.mIsOpen = true;

            mBinarySearcher.init(mBinaryIndex);
        }
    }

    /**
     * Bookkeeping method for closing the iterator.
     */
    private void closeIterator() {
        // Shared by close0 and dispose0.
        mIsOpen = false;
        mBinaryIndex.close();
        mCurrentSlotNumber = Utilities.DUMMY_INDEX;
    }

    /**
     * Initialize slot if exists
     *
     * @return true if slot exists or false otherwise
     */
    protected final boolean handleSlot(long theSlotNumber) {
        // Not found: the slot is marked finished, so hasNext0 reports false.
        if (theSlotNumber == SearchUtils.SEARCH_RESULT_NOT_FOUND) {
            mCurrentSlotNumber = Utilities.DUMMY_INDEX;
            return hasNext();
        } else if (theSlotNumber == SearchUtils.SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE) {
            // The current slot is kept and the tape is put back at its start.
            initAddressableIterator();

            return hasNext();
        } else {
            mCurrentSlotNumber = theSlotNumber;

            initAddressableIterator();

            // For a found slot the tape is asked directly, without the DUMMY_INDEX and open checks
            // in hasNext0.
            return mAddressableTapeIterator.hasNext();
        }
    }

    /**
     * Does bookkeeping with addressable iterator to ensure that it has correct state to be used
     * during iteration process.
     */
    private void initAddressableIterator() {
        // reset() comes first so the gotoAddress() position is the one that stays. On disk, slot
        // 0's address is 0, which gotoAddress ignores, so the rewind from reset() is what
        // positions it.
        mAddressableTapeIterator.reset();
        mAddressableTapeIterator.gotoAddress(getAddressBySlotNumber(mCurrentSlotNumber));
    }

}
