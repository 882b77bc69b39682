/*
 * Encodes a sorted stream of quads as one header code per element plus only the longs that changed
 * since the previous quad, comparing x, then y, then z, then the context. Once a field differs, it
 * and every later field are written. The context is left out when both quads share it. An element
 * equal to its predecessor in x, y, z and context produces nothing, which matches the factory's
 * filtersDuplicates. mElementLongArray and mNextElementIndex collect the longs, and mPackedIndex
 * marks where the next header is packed.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;

import java.util.Iterator;

/**
 * Convert Quads to longs
 */
class SortedQuadToLongIterator extends AbstractQuadToLongIterator {
    public SortedQuadToLongIterator(final Iterator<Quad> theQuadIter, final QuadTransformer theTransformer, final int theAlignment) {
        super(theQuadIter, theTransformer, theAlignment);
    }

    @Override
    protected void writeElementIntoLongArray() {
        // With no previous quad there is nothing to diff against, so x, y and z are written in
        // full under a DIFFX code, plus the context when present, giving 4 or 3 longs.
        if (mPreviousElement == null) {
            if (mCurrentElement.hasContext()) {
                packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFX_DIFFCONTEXT);
			    mElementLongArray[mNextElementIndex++] = x(mCurrentElement);
			    mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
			    mElementLongArray[mNextElementIndex++] = z(mCurrentElement);
                mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
            }
            else {
                packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFX_NOCONTEXT);
                mElementLongArray[mNextElementIndex++] = x(mCurrentElement);
                mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                mElementLongArray[mNextElementIndex++] = z(mCurrentElement);
            }
            // Each path that packs a header moves mPackedIndex on by exactly 4: either here, in
            // the early SAMECONTEXT returns, or at the shared step at the end. Paths that pack
            // nothing leave it unchanged.
            mPackedIndex += 4;
            return;
        }
        // Example: a previous quad (5, 7, 9, context 3) followed by (5, 7, 12, context 3) reaches
        // DIFFZ_SAMECONTEXT and writes the single long 12. A following (5, 8, 2) without context
        // reaches DIFFY_NOCONTEXT and writes 8 then 2.
        final long xCurr = x(mCurrentElement);
        final long xPrev = x(mPreviousElement);
        if (xCurr == xPrev) {
            final long yCurr = y(mCurrentElement);
            final long yPrev = y(mPreviousElement);
            if (yCurr == yPrev) {
                final long zCurr = z(mCurrentElement);
                final long zPrev = z(mPreviousElement);
                if (zCurr == zPrev) {
                    // Both X, Y and Z are the same, only need to check the context
                    if (mPreviousElement.hasContext()) {
                        if (mCurrentElement.hasContext()) {
                            // check to see if the contexts differ
                            if (mPreviousElement.getContext() == mCurrentElement.getContext()) {
                                // both x,y,z and the contexts are the same, nothing to do
                                return;
                            }
                            else {
                                packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFF_CONTEXT);
                                mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
                            }
                        }
                        else {
                            // The current quad has lost its context, so the header alone records
                            // that and no long is written.
                            packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFF_NOCONTEXT);
                        }
                    }
                    else {
                        // The previous entry is a triple, the current is a quad
                        if (mCurrentElement.hasContext()) {
                            packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFF_CONTEXT);
                            mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
                        }
                        else {
                            // both x,y,z and the contexts are the same, nothing to do
                            return;
                        }
                    }
                }
                else {
                    // x and y are the same, need to check z and the context
                    if (mCurrentElement.hasContext()) {
                        // Same context requires both quads to carry one and to match; a previous
                        // quad without context counts as different, so the context is written.
                        if (mPreviousElement.hasContext() && mPreviousElement.getContext() == mCurrentElement.getContext()) {
                            // quad with the same context
                            packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFZ_SAMECONTEXT);
                            // The early return keeps this path from adding 4 a second time at the
                            // end of the method.
                            mElementLongArray[mNextElementIndex++] = zCurr;
                            mPackedIndex += 4;
                            return;
                        }
                        else {
                            // quad with a different context
                            packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFZ_DIFFCONTEXT);
                            mElementLongArray[mNextElementIndex++] = zCurr;
                            mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
                        }
                    }
                    else {
                        // Triple, quick simpler path
                        packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFZ_NOCONTEXT);
                        mElementLongArray[mNextElementIndex++] = zCurr;
                    }
                }
            }
            else {
                // x is the same, y is not
                if (mCurrentElement.hasContext()) {
                    // Y differs, so z is written too, since only fields before the first
                    // difference are taken from the previous quad.
                    if (mPreviousElement.hasContext() && mPreviousElement.getContext() == mCurrentElement.getContext()) {
                        // quad with the same context
                        packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFY_SAMECONTEXT);
                        mElementLongArray[mNextElementIndex++] = yCurr;
                        mElementLongArray[mNextElementIndex++] = z(mCurrentElement);
                        mPackedIndex += 4;
                        return;
                    }
                    else {
                        // quad with a different context
                        packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFY_DIFFCONTEXT);
                        mElementLongArray[mNextElementIndex++] = yCurr;
                        mElementLongArray[mNextElementIndex++] = z(mCurrentElement);
                        mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();

                    }
                }
                else {
                    // Triple, quick simpler path
                    packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFY_NOCONTEXT);
                    mElementLongArray[mNextElementIndex++] = yCurr;
                    mElementLongArray[mNextElementIndex++] = z(mCurrentElement);
                }
            }
        }
        else {
            // x is not the same
            if (mCurrentElement.hasContext()) {
                // X differs, so x, y and z are all written, and only the context decides between
                // the three DIFFX codes.
                if (mPreviousElement.hasContext() && mPreviousElement.getContext() == mCurrentElement.getContext()) {
                    // quad with the same context
                    packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFX_SAMECONTEXT);
                    mElementLongArray[mNextElementIndex++] = xCurr;
                    mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                    mElementLongArray[mNextElementIndex++] = z(mCurrentElement);
                    mPackedIndex += 4;
                    return;
                }
                else {
                    // quad with a different context
                    packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFX_DIFFCONTEXT);
                    mElementLongArray[mNextElementIndex++] = xCurr;
                    mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                    mElementLongArray[mNextElementIndex++] = z(mCurrentElement);
                    mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();

                }
            }
            else {
                // Triple, quick simpler path
                packSpecialByte(mPackedIndex, SortedQuadToLongIteratorsFactory.DIFFX_NOCONTEXT);
                mElementLongArray[mNextElementIndex++] = xCurr;
                mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                mElementLongArray[mNextElementIndex++] = z(mCurrentElement);
            }
        }
        // Shared advance for the header-writing paths that did not return early.
        mPackedIndex += 4;

    }

}
