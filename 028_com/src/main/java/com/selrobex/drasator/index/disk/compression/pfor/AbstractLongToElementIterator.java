package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;

import java.util.NoSuchElementException;

/**
 * Since each long block can contain 16 blocks,
 * we need an Iterator to provide the abstraction
 * of HasNext and Next over a group of longs
 *
 * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractLongToQuadIterator
 * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractLongToBinaryIterator
 */
abstract class AbstractLongToElementIterator<E> implements LongToElementIterator<E> {

	/**
	 * The maximum number of longs a single element may take.
	 */
	private static final int MAX_ELEMENT_SIZE = 4;

	/**
	 * Where to get more longs since each long can
	 * contain up to 16 element.x values.
	 */
	protected final LongIterator mLongIter;

	/**
	 * The most recently read element.  Used
	 * for differencing.  The base element
	 * is defined differently per subclass
	 */
	private E mPreviousElement = null;
	
	/**
	 * The currently read block read by {@link #readElementsFromLongArray()}.
	 */
	protected final E[] mElements;

    /**
     * Index of the current element within mElements
     */
    private int mIndex = 0;

    /**
     * How many elements are in this block.
     */
    private int mLength = 0;

    /**
     * The number of longs expected per block.  When
     * {@link #readElementsFromLongArray()} is invoked
     * {@code mRemainingLongs} is decremented by one and the
     * rest of the block is skipped as needed.
     */
    private final int mAlignment;

    /**
     * The number of longs left in the current block.
     */
	protected int mRemainingLongs;
	
	/**
	 * getBaseElement and createElementArray run here, before any subclass constructor body, so
	 * they must not rely on subclass fields.
	 */
	public AbstractLongToElementIterator(final LongIterator theLongIter, final int theAlignment) {
		mLongIter = theLongIter;
		mPreviousElement = getBaseElement();
		mAlignment = theAlignment;
		mRemainingLongs = theAlignment;
		mElements = createElementArray();
	}

    @Override
	public boolean hasNext() {

        if (mIndex >= mLength) {
            if (mLongIter.hasNext()) {
                readElementsFromLongArray();
                // A block whose header is zero yields no elements and ends iteration, even if more
                // longs follow.
                return mLength > 0;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
	}

	/**
	 * Read in the next block of elements.
	 */
	protected void readElementsFromLongArray() {

        // Only the low 32 bits of the header long are used. They hold eight 4-bit nibbles, one per
        // element.
        final int header = ((int)mLongIter.next());
        // The header long counts toward the block's length.
        mRemainingLongs--;

        mIndex=0;

        // The highest non-zero nibble gives the number of elements. For example, a header of 0x321
        // has its top nibble at bits 8 to 11, so three elements are read.
        if ((header>>28)!=0) {
            // Each element is decoded against the one before it, so this chain must run in order.
            // The byte passed keeps the current element's nibble in its low 4 bits.
            mPreviousElement = mElements[0] = readElement((byte)header, mPreviousElement);
            mPreviousElement = mElements[1] = readElement((byte)(header>>4), mPreviousElement);
            mPreviousElement = mElements[2] = readElement((byte)(header>>8), mPreviousElement);
            mPreviousElement = mElements[3] = readElement((byte)(header>>12), mPreviousElement);
            mPreviousElement = mElements[4] = readElement((byte)(header>>16), mPreviousElement);
            mPreviousElement = mElements[5] = readElement((byte)(header>>20), mPreviousElement);
            mPreviousElement = mElements[6] = readElement((byte)(header>>24), mPreviousElement);
            mPreviousElement = mElements[7] = readElement((byte)(header>>28), mPreviousElement);
            mLength = 8;

            // A full header only needs skipping if at most 4 longs are left
            if (mRemainingLongs>4) {
            	return;
            }
        }
        else if ((header>>24)!=0) {
            mPreviousElement = mElements[0] = readElement((byte)header, mPreviousElement);
            mPreviousElement = mElements[1] = readElement((byte)(header>>4), mPreviousElement);
            mPreviousElement = mElements[2] = readElement((byte)(header>>8), mPreviousElement);
            mPreviousElement = mElements[3] = readElement((byte)(header>>12), mPreviousElement);
            mPreviousElement = mElements[4] = readElement((byte)(header>>16), mPreviousElement);
            mPreviousElement = mElements[5] = readElement((byte)(header>>20), mPreviousElement);
            mPreviousElement = mElements[6] = readElement((byte)(header>>24), mPreviousElement);
            mLength = 7;
        }
        else if ((header>>20)!=0) {
        	mPreviousElement = mElements[0] = readElement((byte)header, mPreviousElement);
            mPreviousElement = mElements[1] = readElement((byte)(header>>4), mPreviousElement);
            mPreviousElement = mElements[2] = readElement((byte)(header>>8), mPreviousElement);
            mPreviousElement = mElements[3] = readElement((byte)(header>>12), mPreviousElement);
            mPreviousElement = mElements[4] = readElement((byte)(header>>16), mPreviousElement);
            mPreviousElement = mElements[5] = readElement((byte)(header>>20), mPreviousElement);
            mLength = 6;
        }
        else if ((header>>16)!=0) {
        	mPreviousElement = mElements[0] = readElement((byte)header, mPreviousElement);
            mPreviousElement = mElements[1] = readElement((byte)(header>>4), mPreviousElement);
            mPreviousElement = mElements[2] = readElement((byte)(header>>8), mPreviousElement);
            mPreviousElement = mElements[3] = readElement((byte)(header>>12), mPreviousElement);
            mPreviousElement = mElements[4] = readElement((byte)(header>>16), mPreviousElement);
            mLength = 5;
        }
        else if ((header>>12)!=0) {
        	mPreviousElement = mElements[0] = readElement((byte)header, mPreviousElement);
            mPreviousElement = mElements[1] = readElement((byte)(header>>4), mPreviousElement);
            mPreviousElement = mElements[2] = readElement((byte)(header>>8), mPreviousElement);
            mPreviousElement = mElements[3] = readElement((byte)(header>>12), mPreviousElement);
            mLength = 4;
        }
        else if ((header>>8)!=0) {
        	mPreviousElement = mElements[0] = readElement((byte)header, mPreviousElement);
            mPreviousElement = mElements[1] = readElement((byte)(header>>4), mPreviousElement);
            mPreviousElement = mElements[2] = readElement((byte)(header>>8), mPreviousElement);
            mLength = 3;
        }
        else if ((header>>4)!=0) {
        	mPreviousElement = mElements[0] = readElement((byte)header, mPreviousElement);
            mPreviousElement = mElements[1] = readElement((byte)(header>>4), mPreviousElement);
            mLength = 2;
        }
        else if (header>0) {
        	mPreviousElement = mElements[0] = readElement((byte)header, mPreviousElement);
            mLength = 1;
        }
        else {
            // A zero header holds no elements, but the rest of the block is still skipped.
            mLength = 0;
        }
        
        // Any header with fewer than 8 elements ends its block.
        skipToEndOfBlock();
	}
	
	/**
	 * Skip the longs left in the current block and reset
	 * the counter for the next block.
	 */
	private void skipToEndOfBlock() {

        // Stops early at the end of the stream rather than failing on a short last block.
        for (int i = 0; i < mRemainingLongs && mLongIter.hasNext(); i++) {
            mLongIter.next();
        }

        mRemainingLongs = mAlignment;
	}

	/**
     * Read the next element from the long[] block.
	 */
	protected abstract E readElement(final byte header, final E theCount);

    public E next() {

        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        final E aReturn = mElements[mIndex++];
        // The buffer is refilled only after its last element is returned, so at that point the
        // previous element is the block's last one.
        mPreviousElement = aReturn;
        return aReturn;
    }

    public void remove() {
    	throw new UnsupportedOperationException();
    }

	public E peek() {

        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Does not advance, so repeated calls return the same element.
        return mElements[mIndex];
	}

	/**
	 * Called from the constructor. This is the element the first decoded values are differenced
	 * against.
	 */
	protected abstract E getBaseElement();
	
	protected abstract E[] createElementArray();

	public void printDebugInfo() {
		System.out.println("Elements read: " + mLength + ", index = " + mIndex);
	}
}
