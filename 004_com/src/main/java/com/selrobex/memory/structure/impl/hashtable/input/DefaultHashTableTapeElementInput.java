/*
 * Wraps a TapeElementInput, forwards every read and position call to it, and uses two flags to
 * interpret the trailer bytes at the end of each element. In uniqueness mode the whole element is
 * payload, there is no next-element link, and the segment count is 1. Otherwise a header element
 * ends with three longs and a flag byte. A non-header element ends with one long (the next-element
 * address) and a flag byte, unless its last byte is 2, in which case it is treated as having the
 * three-long trailer. The link and count readers save the current position, read at an absolute
 * offset, then restore it.
 */
package com.selrobex.memory.structure.impl.hashtable.input;

import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * <p>The default element input.</p>
 *
 */
public final class DefaultHashTableTapeElementInput implements HashTableTapeElementInput {

    private TapeElementInput mTapeElementInput;

    private boolean mIsElementHeader;

    private boolean mUniquenessMode;
    
    private static final int SINGLE_LONG = 8;

    private static final int DOUBLE_LONG = 16;

    private static final int TRIPLE_LONG = 24;

    /**
     * {@inheritDoc}
     */
    public long getElementLength() {
        // No trailer is subtracted in uniqueness mode, so the full element length is reported.
        if (mUniquenessMode) {
            return mTapeElementInput.getElementLength();
        }

        // With an element length of 100, the payload is 100 - 24 - 1 = 75 bytes.
        if (mIsElementHeader) {
            //three longs of header data and a byte for is segment flag
            return mTapeElementInput.getElementLength() - TRIPLE_LONG - 1;
        }

        // For a non-header element, the size of the trailer depends on the element's last byte,
        // which is read at absolute offset length - 1.
        Utilities.resetByteReader(mTapeElementInput);
        final int aHeadMode = mTapeElementInput.readByte(mTapeElementInput.getElementLength() - 1);
        Utilities.resetByteReader(mTapeElementInput);

        // the trailing mode byte marks an element that carries the full header
        if (aHeadMode == 2) {
            // With a length of 100 and a last byte of 2, this gives 75, the same payload as a
            // header element; any other last byte gives 100 - 8 - 1 = 91.
            return mTapeElementInput.getElementLength() - TRIPLE_LONG - 1;
        }

        //long for next element address and byte for is segment flag
        return mTapeElementInput.getElementLength() - SINGLE_LONG - 1;
    }

    /**
     * {@inheritDoc}
     */
    public int readInt() {
        return mTapeElementInput.readInt();
    }

    /**
     * {@inheritDoc}
     */
    public byte readByte() {
        return mTapeElementInput.readByte();
    }

    /**
     * {@inheritDoc}
     */
    public long readLong() {
        return mTapeElementInput.readLong();
    }

    /**
     * {@inheritDoc}
     */
    public int readInt(final long theOffset) {
        return mTapeElementInput.readInt(theOffset);
    }

    /**
     * {@inheritDoc}
     */
    public byte readByte(final long theOffset) {
        return mTapeElementInput.readByte(theOffset);
    }

    /**
     * {@inheritDoc}
     */
    public int read(final byte[] theData, final int theOffset, final int theLen) throws IOException {
        return mTapeElementInput.read(theData, theOffset, theLen);
    }

    /**
     * {@inheritDoc}
     */
    public int readNative(final long theAddress, final int theLength) throws IOException {
        return mTapeElementInput.readNative(theAddress, theLength);
    }

    /**
     * {@inheritDoc}
     */
    public long readLong(final long theOffset) {
        return mTapeElementInput.readLong(theOffset);
    }

    /**
     * {@inheritDoc}
     */
    public long readBuffer(final long[] theBuffer, final long theOffset, final long theLen) {
        return mTapeElementInput.readBuffer(theBuffer, theOffset, theLen);
    }

    /**
     * {@inheritDoc}
     */
    public long readBuffer(final char[] theBuffer, final long theOffset, final long theLen) {
        return mTapeElementInput.readBuffer(theBuffer, theOffset, theLen);
    }

    /**
     * {@inheritDoc}
     */
    public int readBuffer(final byte[] theBuffer, final int theBufferLength) {
        return mTapeElementInput.readBuffer(theBuffer, theBufferLength);
    }

    /**
     * {@inheritDoc}
     */
    public int readBuffer(final byte[] theBuffer, final int theOffset, final int theLen) {
        return mTapeElementInput.readBuffer(theBuffer, theOffset, theLen);
    }

    /**
     * {@inheritDoc}
     */
    public long address() {
        return mTapeElementInput.address();
    }

    /**
     * {@inheritDoc}
     */
    public long getPosition() throws IOException {
        return mTapeElementInput.getPosition();
    }

    /**
     * {@inheritDoc}
     */
    public void setPosition(final long thePosition) throws IOException {
        mTapeElementInput.setPosition(thePosition);
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
        mTapeElementInput.reset();
    }

    /**
     * {@inheritDoc}
     */
    public void finish() {
        mTapeElementInput.finish();
    }

    /**
     * {@inheritDoc}
     */
    public boolean useBigEndian() {
        return mTapeElementInput.useBigEndian();
    }

    /**
     * {@inheritDoc}
     */
    public long readNextElementAddress() {
        // Elements in uniqueness mode hold no link, so -1 is returned without touching the
        // delegate.
        if (mUniquenessMode) {
            return -1;
        }

        try {
            // The link long sits directly after the payload, at offset getElementLength(). For a
            // header element of length 100 the longs are at 75, 83 and 91 and the flag byte is at
            // 99, so the link is read at 75. The position is saved and restored so sequential
            // reads of the payload are not disturbed.
            long aPosition = mTapeElementInput.getPosition();
            mTapeElementInput.setPosition(0);

            final long aNextAddress = readLong(getElementLength());

            mTapeElementInput.setPosition(aPosition);

            return aNextAddress;
        } catch (IOException theE) {
            // This method declares no IOException, so a failure while repositioning is passed
            // through Utilities.rethrow and thrown from here.
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * {@inheritDoc}
     */
    public HashTableTapeElementInput cloneInput(final HashTableTapeElementInputFactory theTapeElementInputFactory) {
        // The factory receives this input's header and uniqueness flags before it is handed to the
        // delegate's cloneInput.
        theTapeElementInputFactory.setElementHeader(mIsElementHeader);
        theTapeElementInputFactory.setUniquenessMode(mUniquenessMode);

        return mTapeElementInput.cloneInput(theTapeElementInputFactory);
    }

    /**
     * {@inheritDoc}
     */
    public long getSegmentElementsCount() {
        // Each element stands alone in uniqueness mode, so the count is always 1.
        if (mUniquenessMode) {
            return 1;
        }

        // Only header elements store a count, so asking a non-header element for one fails here.
        if (!mIsElementHeader) {
            throw new IllegalStateException("Can't obtain elements count from the non-header element");
        }

        //get position
        try {
            long aPosition = mTapeElementInput.getPosition();
            mTapeElementInput.setPosition(0);

            // The count is the long just before the final flag byte: for length 100 it is read at
            // 100 - 8 - 1 = 91, the third long of the header trailer.
            final long aCount = readLong(mTapeElementInput.getElementLength() - SINGLE_LONG - 1);

            //put position back
            mTapeElementInput.setPosition(aPosition);

            return aCount;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Set the delegate input.
     *
     * @param theTapeElementInput The input to delegate to.
     */
    public void setDelegate(final TapeElementInput theTapeElementInput) {
        // Must be set before any read. The factory calls this on every create call, so one wrapper
        // instance is re-pointed at a new source each time.
        mTapeElementInput = theTapeElementInput;
    }

    /**
     * {@inheritDoc}
     */
    public void setUniquenessMode(final boolean theUniquenessMode) {
        mUniquenessMode = theUniquenessMode;
    }

    /**
     * {@inheritDoc}
     */
    public void setElementHeader(final boolean theIsElementHeader) {
        mIsElementHeader = theIsElementHeader;
    }

}
