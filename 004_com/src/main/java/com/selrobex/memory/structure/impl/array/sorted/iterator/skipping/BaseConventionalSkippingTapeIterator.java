/*
 * Walks a sorted tape one slot at a time through an addressable iterator, and lets subclasses jump
 * forward by binary search over a BinaryIndex. mCurrentSlotNumber tracks the slot being read, and
 * DUMMY_INDEX marks that no slot is current, after exhaustion, a failed search or a close. The
 * iterator opens lazily: reset or a subclass skip calls checkOpen, which initializes the searcher
 * once. handleSlot turns a search result into a new position on the addressable iterator through
 * the subclass's getAddressBySlotNumber. close and dispose both clear that state before releasing
 * the wrapped objects.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping;

import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.structure.search.BinarySearcher;
import com.selrobex.memory.structure.search.SearchUtils;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public abstract class BaseConventionalSkippingTapeIterator<S extends BinarySearcher> extends BaseConventionalTapeIterator<TapeElementInput> {

    protected boolean mIsOpen;
    protected long mCurrentSlotNumber;
    protected final S mBinarySearcher;
    protected final BinaryIndex mBinaryIndex;
    protected final ConventionalAddressableTapeIterator mAddressableTapeIterator;

    public BaseConventionalSkippingTapeIterator(ConventionalAddressableTapeIterator theAddressableTapeIterator, S theBinarySearcher, BinaryIndex theBinaryIndex) {
        mBinaryIndex = theBinaryIndex;
        mBinarySearcher = theBinarySearcher;
        mAddressableTapeIterator = theAddressableTapeIterator;
    }

    @Override
    public boolean hasNext0() {
        // Until reset or a skip opens the iterator, mIsOpen is false, so this returns false
        // without consulting the addressable iterator.
        if (mCurrentSlotNumber != Utilities.DUMMY_INDEX && mIsOpen) {
            if (mAddressableTapeIterator.hasNext()) {
                return true;
            } else {
                // When the underlying iterator runs dry, the slot is marked as none, and the
                // addressable iterator is parked at address -1 so it also reports no further
                // elements.
                mCurrentSlotNumber = Utilities.DUMMY_INDEX;
                mAddressableTapeIterator.gotoAddress(-1L);
                return false;
            }
        }

        return false;
    }

    @Override
    public TapeElementInput next0() {
        // The slot counter moves in step with each element read; with slotsCount 4, reading the
        // fourth element brings it to 4, which becomes DUMMY_INDEX, so the next hasNext and skipTo
        // return false.
        ++mCurrentSlotNumber;
        if (mCurrentSlotNumber == mBinaryIndex.slotsCount()) {
            mCurrentSlotNumber = Utilities.DUMMY_INDEX;
        }
        return mAddressableTapeIterator.next();
    }

    @Override
    public void reset0() {
        // Opening happens before rewinding, so the searcher is ready for later skips;
        // gotoAddress(0) precedes reset so the addressable iterator recomputes its end before
        // being rewound.
        checkOpen();
        mCurrentSlotNumber = 0;
        mAddressableTapeIterator.gotoAddress(0);
        mAddressableTapeIterator.reset();
    }

    @Override
    protected void close0() throws IOException {
        closeIterator();
        mAddressableTapeIterator.close();
    }

    @Override
    public void dispose0() {
        closeIterator();
        mBinarySearcher.dispose();
        mAddressableTapeIterator.dispose();
    }

    protected abstract long getAddressBySlotNumber(long theSlotNumber);

    /**
     * Runs the searcher's init only on the first call after construction or close; later calls do
     * nothing.
     */
    protected final void checkOpen() {
        if (!mIsOpen) {
            mIsOpen = true;
            mBinarySearcher.init(mBinaryIndex);
        }
    }

    /**
     * Shared by close and dispose; clearing the slot makes hasNext and skipTo return false until
     * reset reopens.
     */
    private void closeIterator() {
        mIsOpen = false;
        mBinaryIndex.close();
        mCurrentSlotNumber = Utilities.DUMMY_INDEX;
    }

    /**
     * Handle slot number
     *
     * @param theSlotNumber the slot number returned by the binary search
     * @return true if the iterator has a next element
     */
    protected final boolean handleSlot(long theSlotNumber) {
        // A miss leaves no current slot, so the hasNext call here returns false. A left-range
        // result keeps the current slot and just re-seeks the addressable iterator to it.
        if (theSlotNumber == SearchUtils.SEARCH_RESULT_NOT_FOUND) {
            mCurrentSlotNumber = Utilities.DUMMY_INDEX;
            return hasNext();
        } else if (theSlotNumber == SearchUtils.SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE) {
            initAddressableIterator();
            return hasNext();
        } else {
            // Any other result is a slot number, and reading resumes there.
            mCurrentSlotNumber = theSlotNumber;

            initAddressableIterator();
            return mAddressableTapeIterator.hasNext();
        }
    }

    private void initAddressableIterator() {
        // The reset must come first: it rewinds the addressable iterator, and the following
        // gotoAddress then sets the real position, which the reset would otherwise overwrite.
        mAddressableTapeIterator.reset();
        mAddressableTapeIterator.gotoAddress(getAddressBySlotNumber(mCurrentSlotNumber));
    }
}
