/*
 * Flattens each unary count into longs for PFOR compression, writing x and the count, plus the
 * context when present. It packs a header code from UnsortedUnaryToLongIteratorsFactory to say
 * which of the two layouts follows.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.UnaryCount;

import java.util.Iterator;

class UnsortedUnaryToLongIterator extends AbstractElementToLongIterator<UnaryCount> {

    public UnsortedUnaryToLongIterator(Iterator<UnaryCount> theQuadIter, int theAlignment) {
        super(theQuadIter, theAlignment);
    }

    @Override
    protected int getMaxElementSize() {
        // The largest element is three longs: x, count and context.
        return 3;
    }

    @Override
    protected void writeElementIntoLongArray() {
        if (mCurrentElement.hasContext()) {
            packSpecialByte(mPackedIndex, UnsortedUnaryToLongIteratorsFactory.HAS_CONTEXT);
            mElementLongArray[mNextElementIndex++] = mCurrentElement.getX();
            mElementLongArray[mNextElementIndex++] = mCurrentElement.getCount();
            mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
        }
        else {
            packSpecialByte(mPackedIndex, UnsortedUnaryToLongIteratorsFactory.NO_CONTEXT);
            mElementLongArray[mNextElementIndex++] = mCurrentElement.getX();
            mElementLongArray[mNextElementIndex++] = mCurrentElement.getCount();
        }

        // The header slot advances by 4 whether or not a context was written.
        mPackedIndex += 4;
    }
}
