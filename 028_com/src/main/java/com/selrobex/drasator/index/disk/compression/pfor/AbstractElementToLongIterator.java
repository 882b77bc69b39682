package com.selrobex.drasator.index.disk.compression.pfor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Abstract implementation for reading a list of longs in as a set of x, y, z triples.  Again,
 * this class determines the offsets and increments for reading in values, as the {@link #mElementIter}
 * can be many different element types.
 *
 * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractBinaryToLongIterator
 * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractCountedQuadToLongIterator
 */
abstract class AbstractElementToLongIterator<E> implements ElementToLongIterator {

    /**
     * The maximum number of longs a single element may take.
     */
    private static final int MAX_ELEMENT_SIZE = 4;

    /**
     * Block size in longs, header included. Every emitted block is padded to this length.
     */
    private final int mAlignment;

    /**
     * When compressing each block, this counter is used to determine
     * how many longs are left before the remaining block needs to be "skipped"
     * for byte alignment.
     */
    private int mRemainingLongs;

    /**
     * The iterator which provides the elements.
     */
    private final Iterator<E> mElementIter;

    protected E mPreviousElement = null;
    protected E mCurrentElement = null;

    /**
     * The longs of the current block, with the block header at index 0
     */
    protected final long[] mElementLongArray = new long[33];

    /**
     * How many longs are in this block.
     */
    private int mArrLength = 0;

    /**
     * Which long is currently being read
     */
    private int mArrIndex = 0;

    /**
     * Counts elements taken from the source, whether or not their longs have been read yet.
     */
    private int mTotalElementsProcessed = 0;

    /**
     * The list of offsets which we are going to pack
     * with.
     */
    protected final int[] mOffsets = new int[2];

    /**
     * The current index in the packed byte array
     */
    protected int mPackedIndex = 0;

    /**
     * The index of the next element to write.
     */
    protected int mNextElementIndex = 0;

    public AbstractElementToLongIterator(final Iterator<E> theElementIter, final int theAlignment) {
        mElementIter = theElementIter;
        mAlignment = theAlignment;
        // The first block starts empty, with all of its longs free.
        mRemainingLongs = theAlignment;
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.index.disk.compression.pfor.ElementToLongIterator#getProcessedElementCount()
     */
    public int getProcessedElementCount() {
        return mTotalElementsProcessed;
    }

    /**
     * Fetch up to 32 (TODO: REFACTOR FROM HARDCODED) elements into the long array, and return whether any longs are available
     * TODO: Handle zig-zag deltas too, in order to fill 512 bytes properly
     */
    protected boolean fetchElements() {

        // Reset the array.
        mElementLongArray[0] = 0L;

        mArrIndex = 0;
        mArrLength = 0;
        mPackedIndex = 0;
        // Element longs start at index 1, because index 0 holds the block header.
        mNextElementIndex = 1;

        // Add as many elements as will fit into this set of longs
        // TODO: This the next heaviest piece of work in this method besides writeElement, needs to be optimized/refactored
        while (mPackedIndex < 32 && mElementIter.hasNext()) {

            // With fewer than 4 longs left in the block, the next element might not fit, so the
            // block is closed and padded. For example, with an alignment of 8 and the next index
            // at 5, only 3 longs remain and 3 padding longs are added.
            if (mRemainingLongs - mNextElementIndex < MAX_ELEMENT_SIZE) {
                // If this check fails, we need to skip some longs for byte alignment
                // (i.e. we ran out of longs in this block).  Be sure to count the
                // header block if it's the only long written

                mArrLength += mRemainingLongs - mNextElementIndex;
                mRemainingLongs = mAlignment;

                // Ensure that if mIndex is currently zero, one long is still written
                // so that next() will return the current element on the next invocation
                // of hasNext()
                if (mPackedIndex == 0) {
                    // When nothing was packed, the header long is still emitted so the block has a
                    // length and the reader stays aligned.
                    mArrLength++;
                }

                return true;
            }

            // The previous element is kept for subclasses that write differences.
            mPreviousElement = mCurrentElement;
            mCurrentElement = mElementIter.next();

            mTotalElementsProcessed++;

            writeElementIntoLongArray();

            // Header plus every element long written so far.
            mArrLength = mNextElementIndex;
        }

        // Determine how many remaining longs are left in the block
        // (Doing this after the loop saves us from having to
        // subtrace (4 - mNextElementIndex) from mRemainingLongs
        // (assuming MAX_ELEMENT_SIZE is 4)
        mRemainingLongs -= mNextElementIndex;

        // If the block ends exactly at the byte
        // border, then set the remaining bytes
        // back to alignment.  If this value is less
        // than MAX_ELEMENT_SIZE, the next hasNext()
        // will fetch more bytes as needed
        if (mRemainingLongs == 0) {
            mRemainingLongs = mAlignment;
        }

        // Return true if there are more elements to process
        return mArrIndex < mArrLength;
    }

    public boolean hasNext() {

        // Buffered longs are served before the source is consulted.
        if (mArrIndex < mArrLength) {
            return true;
        }
        else {
            return mElementIter.hasNext();
        }
    }

    public long next() {

        if (mArrIndex >= mArrLength) {

            // TODO: Supports multiple blocks?
            if (!fetchElements()) {
                throw new NoSuchElementException();
            }
        }

        return mElementLongArray[mArrIndex++];
    }

    public long peek() {

        if (mArrIndex >= mArrLength) {

            // TODO: Supports multiple blocks?
            if (!fetchElements()) {
                throw new NoSuchElementException();
            }
        }

        // Unlike next, peek leaves the position unchanged.
        return mElementLongArray[mArrIndex];
    }

    protected void packSpecialByte(final int offset, final byte specialByte) {
        // Keeps only the low 4 bits of specialByte and ORs them into the header at bit offset. For
        // example, offset 8 and value 3 set 0x300. The shift is done on an int.
        mElementLongArray[0] |= ((specialByte & 0xF) << offset);
    }

    protected abstract int getMaxElementSize();

    /**
     * Implementations write from mNextElementIndex and must advance it past their longs. The loop
     * also ends once mPackedIndex reaches 32.
     */
    protected abstract void writeElementIntoLongArray();

    public void printDebugInfo() {
    }
}
