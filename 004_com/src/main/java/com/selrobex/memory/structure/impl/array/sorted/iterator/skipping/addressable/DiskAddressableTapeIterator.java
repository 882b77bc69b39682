/*
 * Reads elements from a file in sequence, using the BinaryIndex source as a table of 8-byte file
 * positions so that reading can start at any slot. gotoAddress reads the long stored at the given
 * index address and seeks the file reader there. hasNext pulls the next input from input 0 of the
 * multi-input iterator and caches it for next. Address -1 marks exhaustion, while reset rewinds
 * the index source and the file reader to position 0.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Disk iterator in which current slot can be reset to the initial position
 * and can be moved to the next slot by the appropriate address
 */
public final class DiskAddressableTapeIterator<T extends TapeElementInput, F extends TapeElementInputFactory<T>> extends BaseConventionalTapeIterator<T> implements ConventionalAddressableTapeIterator<T> {

    private long mCurrentAddress;
    private final BinaryIndex mBinaryIndex;
    private final FileReader mDefaultFileReader;
    private final ConventionalMultiInputIterator<T, F> mDiskInputIterator;

    public DiskAddressableTapeIterator(ConventionalMultiInputIterator<T, F> theDiskInputIterator, BinaryIndex theBinaryIndex, FileReader theDefaultFileReader) {
        mBinaryIndex = theBinaryIndex;
        mDefaultFileReader = theDefaultFileReader;
        mDiskInputIterator = theDiskInputIterator;
        reset0();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext0() {
        // Set by gotoAddress(-1); no read is attempted.
        if (mCurrentAddress == -1) {
            return false;
        }

        if (mDiskInputIterator.next(0)) {
            mTapeElementInput = mDiskInputIterator.getInput(0);
            return true;
        } else {
            // On exhaustion, reset0 clears the cached input and rewinds both readers; afterwards
            // the address is 0 rather than -1.
            reset0();
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T next0() {
        return mTapeElementInput;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset0() {
        // The cached input is dropped and the multi-input iterator reset before the readers move
        // back to 0.
        resetIterator();
        mCurrentAddress = 0;
        try {
            mBinaryIndex.getSource().setPosition(0);
            mDefaultFileReader.setPosition(0);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void gotoAddress(long theAddress) {
        mCurrentAddress = theAddress;
        // A negative address is only recorded, so -1 ends iteration without touching either
        // reader.
        if (theAddress >= 0) {
            try {
                mDiskInputIterator.reset();
                mBinaryIndex.getSource().setPosition(theAddress);
                // The index entry at theAddress is an 8-byte file position; address 16 reads the
                // third entry and seeks the file reader to it.
                mDefaultFileReader.setPosition(mBinaryIndex.getSource().readLong());
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void close0() {
        // Closing releases the index and the file reader but leaves the multi-input iterator to
        // dispose.
        resetIterator();
        mBinaryIndex.close();
        mDefaultFileReader.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose0() {
        // Disposal closes through close0 and then disposes the multi-input iterator, both passed
        // to AutoCloser.
        AutoCloser.close(this::close0, mDiskInputIterator::dispose);
    }

    private void resetIterator() {
        mTapeElementInput = null;
        mDiskInputIterator.reset();
    }
}
