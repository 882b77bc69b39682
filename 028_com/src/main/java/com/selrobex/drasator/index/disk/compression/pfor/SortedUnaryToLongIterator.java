/*
 * Encodes a sorted stream of UnaryCount entries as one header code per entry plus the longs that
 * changed since the previous entry, drawn from x, the count and the context. When x repeats, only
 * the count and a changed or newly present context are written. When x differs, x and the count
 * are written, and the context is dropped if both entries share it. SortedLongToUnaryIterator
 * reverses this, copying an omitted x or context from the entry it decoded before.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.UnaryCount;

import java.util.Iterator;

/**
 * Convert unary values to longs
 * 
 */
class SortedUnaryToLongIterator extends AbstractElementToLongIterator<UnaryCount> {
    public SortedUnaryToLongIterator(final Iterator<UnaryCount> theQuadIter, final int theAlignment) {
        super(theQuadIter, theAlignment);
    }

    @Override
    protected int getMaxElementSize() {
        // The widest entry writes three longs (x, count and context), either under
        // DIFFX_DIFFCONTEXT or in the first-entry path.
        return 3;
    }

    @Override
    protected void writeElementIntoLongArray() {
        // The first entry has no predecessor, so x and the count, plus the context when present,
        // are written under a DIFFX code.
        if (mPreviousElement == null) {
            if (mCurrentElement.hasContext()) {
                packSpecialByte(mPackedIndex, SortedUnaryToLongIteratorsFactory.DIFFX_DIFFCONTEXT);
			    mElementLongArray[mNextElementIndex++] = mCurrentElement.getX();
			    mElementLongArray[mNextElementIndex++] = mCurrentElement.getCount();
			    mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
            }
            else {
                packSpecialByte(mPackedIndex, SortedUnaryToLongIteratorsFactory.DIFFX_NOCONTEXT);
			    mElementLongArray[mNextElementIndex++] = mCurrentElement.getX();
			    mElementLongArray[mNextElementIndex++] = mCurrentElement.getCount();
            }
            mPackedIndex += 4;
            return;
        }
        final long xCurr = mCurrentElement.getX();
        final long xPrev = mPreviousElement.getX();
        // Example: a previous entry (x 4, count 2, context 9) followed by (4, 5, context 1) writes
        // DIFFY_DIFFCONTEXT with 5 then 1. A following (6, 3, context 9) instead writes
        // DIFFX_SAMECONTEXT with 6 then 3.
        if (xCurr == xPrev) {
            // With equal x the choice rests on the contexts. When they match, nothing is written
            // and mPackedIndex is unchanged, so the entry is absent from the output.
            if (mPreviousElement.hasContext()) {
                if (mCurrentElement.hasContext()) {
                    // check to see if the contexts differ
                    if (mPreviousElement.getContext() == mCurrentElement.getContext()) {
                        // both x and the contexts are the same, nothing to do
                        return;
                    }
                    else {
                        packSpecialByte(mPackedIndex, SortedUnaryToLongIteratorsFactory.DIFFY_DIFFCONTEXT);
                        mElementLongArray[mNextElementIndex++] = mCurrentElement.getCount();
                        mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
                    }
                }
                else {
                    // The previous entry had a context and the current has none, so the count is
                    // written and DIFFY_NOCONTEXT tells the reader to build an entry without
                    // context.
                    packSpecialByte(mPackedIndex, SortedUnaryToLongIteratorsFactory.DIFFY_NOCONTEXT);
                    mElementLongArray[mNextElementIndex++] = mCurrentElement.getCount();
                }
            }
            else {
                // The previous entry has no context
                if (mCurrentElement.hasContext()) {
                    // DIFFY_DIFFCONTEXT also covers a context appearing after an entry that had
                    // none.
                    packSpecialByte(mPackedIndex, SortedUnaryToLongIteratorsFactory.DIFFY_DIFFCONTEXT);
                    mElementLongArray[mNextElementIndex++] = mCurrentElement.getCount();
                    mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
                }
                else {
                    // both x and the contexts are the same, nothing to do
                    return;
                }
            }
        }
        else {
            // x is not the same
            if (mCurrentElement.hasContext()) {
                // Same context needs both entries to carry one and to match; otherwise the context
                // is written.
                if (mPreviousElement.hasContext() && mPreviousElement.getContext() == mCurrentElement.getContext()) {
                    // entry with the same context
                    packSpecialByte(mPackedIndex, SortedUnaryToLongIteratorsFactory.DIFFX_SAMECONTEXT);
                    mElementLongArray[mNextElementIndex++] = mCurrentElement.getX();
                    mElementLongArray[mNextElementIndex++] = mCurrentElement.getCount();
                    // Returning here avoids a second advance of mPackedIndex at the end of the
                    // method.
                    mPackedIndex += 4;
                    return;
                }
                else {
                    // entry with a different context
                    packSpecialByte(mPackedIndex, SortedUnaryToLongIteratorsFactory.DIFFX_DIFFCONTEXT);
                    mElementLongArray[mNextElementIndex++] = mCurrentElement.getX();
                    mElementLongArray[mNextElementIndex++] = mCurrentElement.getCount();
                    mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();

                }
            }
            else {
                // No context, quick simpler path
                packSpecialByte(mPackedIndex, SortedUnaryToLongIteratorsFactory.DIFFX_NOCONTEXT);
                mElementLongArray[mNextElementIndex++] = mCurrentElement.getX();
                mElementLongArray[mNextElementIndex++] = mCurrentElement.getCount();
            }
        }
        mPackedIndex += 4;
    }


}
