/*
 * Turns a sorted stream of BinaryCount elements into longs plus one header code per written
 * element, storing only the fields that differ from the previous element. Each element's x and y
 * come from the BinaryTransformer, and its z is the count. writeElementIntoLongArray appends x, y,
 * count and context to mElementLongArray, in that order and each only when needed. It also hands a
 * code from SortedBinaryToLongIteratorsFactory to packSpecialByte at mPackedIndex, and
 * SortedLongToBinaryIterator reads the fields back in the same order.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;

import java.util.Iterator;

class SortedBinaryToLongIterator extends AbstractElementToLongIterator<BinaryCount> {

    protected final BinaryTransformer mTransformer;

    public SortedBinaryToLongIterator(Iterator<BinaryCount> theQuadIter, BinaryTransformer theTransformer, int theAlignment) {
        super(theQuadIter, theAlignment);
        mTransformer = theTransformer;
    }

    @Override
    protected int getMaxElementSize() {
        return Integer.BYTES;
    }

    protected long x(BinaryCount theQuad) {
        return mTransformer.getX(theQuad);
    }

    protected long y(BinaryCount theQuad) {
        return mTransformer.getY(theQuad);
    }

    protected long z(BinaryCount theQuad) {
        return theQuad.getCount();
    }

    /**
     * Optimization for the counts: in case it is one, set the bit 8 of the header, otherwise write the count explicitly
     */
    private void writeZ(long theZ, byte theDiffId) {
        // A count of 1 is not stored; instead the code is ORed with 8, so DIFFY_NOCONTEXT (4)
        // becomes 12, DIFFY_NOCONTEXT_Z. Any other count, zero included, becomes one long. Callers
        // invoke this after x and y and before the context, which keeps the x, y, count, context
        // order the decoder reads.
        if (theZ == 1) {
            packSpecialByte(mPackedIndex, (byte) ( 8 | theDiffId)); 
        }
        else {
            packSpecialByte(mPackedIndex, theDiffId);
            mElementLongArray[mNextElementIndex++] = theZ;
        }
    }
    
    @Override
    protected void writeElementIntoLongArray() {

        // With no earlier element to copy from, the DIFFX codes make the decoder read every field
        // from the stream.
        if (mPreviousElement == null) {
            // no previous element: write it all
            if (mCurrentElement.hasContext()) {
                mElementLongArray[mNextElementIndex++] = x(mCurrentElement);
                mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFX_DIFFCONTEXT);
                mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
            } else {
                mElementLongArray[mNextElementIndex++] = x(mCurrentElement);
                mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFX_NOCONTEXT);
            }
            mPackedIndex += Integer.BYTES;
            return;
        }

        final long xCurr = x(mCurrentElement);
        final long xPrev = x(mPreviousElement);

        // Fields are compared in the order x, y, context. The x and y that are stored are the
        // current values themselves, not differences.
        if (xCurr == xPrev) {
            final long yCurr = y(mCurrentElement);
            final long yPrev = y(mPreviousElement);

            if (yCurr == yPrev) {

                if (mPreviousElement.hasContext()) {
                    if (mCurrentElement.hasContext()) {
                        // When x, y and context are all equal, the element is dropped: nothing is
                        // written and mPackedIndex stays put, which is why the factory reports
                        // filtersDuplicates.
                        if (mPreviousElement.getContext() == mCurrentElement.getContext()) {
                            // this triple is the same of the previous one so we simply skip it
                            return;
                        } else {
                            writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFZ_DIFFCONTEXT);
                            mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
                        }
                    } else {
                        writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFZ_DIFFCONTEXT);
                        mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
                    }

                } else {
                    // previous context is null so we write the context
                    if (mCurrentElement.hasContext()) {
                        // Same x and y with a new context: only the count and the context are
                        // stored.
                        writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFZ_DIFFCONTEXT);
                        mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
                    }
                    else
                        // current context is null too: we can just skip it
                        return;
                }
            } else {
                // we need to write the whole y and then the z
                if (mCurrentElement.hasContext()) {
                    // The context repeats the previous one, so it is not stored and the decoder
                    // copies it from the previous element. This return skips the shared step at
                    // the end, so it advances mPackedIndex itself.
                    if (mPreviousElement.hasContext() && mPreviousElement.getContext() == mCurrentElement.getContext()) {
                        mElementLongArray[mNextElementIndex++] = yCurr;
                        writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFY_SAMECONTEXT);
                        mPackedIndex += Integer.BYTES;
                        return;
                    }
                    // simple write, dy, z, dg
                    else {
                        mElementLongArray[mNextElementIndex++] = yCurr;
                        writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFY_DIFFCONTEXT);
                        mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
                    }
                } else {
                    // simple write, dy, z
                    mElementLongArray[mNextElementIndex++] = yCurr;
                    writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFY_NOCONTEXT);
                }
            }

        } else {
            // we need to write the whole state: x, y, z
            if (mCurrentElement.hasContext()) {
                // As in the y case above, a repeated context is left out, and mPackedIndex is
                // advanced before returning.
                if (mPreviousElement.hasContext() && mPreviousElement.getContext() == mCurrentElement.getContext()) {
                    mElementLongArray[mNextElementIndex++] = xCurr;
                    mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                    writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFX_SAMECONTEXT);
                    mPackedIndex += Integer.BYTES;
                    return;
                }
                // simple write, dx, y, z, dg
                else {
                    // otherwise write it all
                    mElementLongArray[mNextElementIndex++] = xCurr;
                    mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                    writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFX_DIFFCONTEXT);
                    mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
                }
            }
            else {
                // no context, simple write, dx, y, z
                mElementLongArray[mNextElementIndex++] = xCurr;
                mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                writeZ(z(mCurrentElement), SortedBinaryToLongIteratorsFactory.DIFFX_NOCONTEXT);
            }
        }

        // One 4 byte header slot per written element; only dropped elements leave it unchanged.
        mPackedIndex += Integer.BYTES;
    }

}
