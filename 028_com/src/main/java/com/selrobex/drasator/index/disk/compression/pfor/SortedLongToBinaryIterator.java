/*
 * Rebuilds BinaryCount elements from the long stream written by SortedBinaryToLongIterator, one
 * header code at a time. readElement takes from thePreviousQuad whatever the code says was not
 * stored and reads the rest from mLongIter in x, y, count, context order. Java evaluates arguments
 * left to right, so the next() calls inside each quad(...) consume longs in exactly that order.
 * mRemainingLongs drops by the number of longs each case reads, and the _Z codes supply a count of
 * 1 without reading one.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;

class SortedLongToBinaryIterator extends AbstractLongToBinaryIterator {

    public SortedLongToBinaryIterator(LongIterator theLongIter, BinaryTransformer theTransformer, int theAlignment) {
        super(theLongIter, theTransformer, theAlignment);
    }

    @Override
    protected BinaryCount readElement(byte header, BinaryCount thePreviousQuad) {

        // Only the low 4 bits form the code, and 0 and 8 match no case. Header 13
        // (DIFFX_SAMECONTEXT_Z) reads x and y, sets the count to 1, copies the previous context,
        // and consumes 2 longs.
        switch(header & 15) {
            case SortedBinaryToLongIteratorsFactory.DIFFZ_DIFFCONTEXT:
                // Same x and y as before: the count and then the context follow in the stream.
                mRemainingLongs -= 2;
                return quad(x(thePreviousQuad), y(thePreviousQuad), mLongIter.next(), mLongIter.next());

            case SortedBinaryToLongIteratorsFactory.DIFFY_SAMECONTEXT:
                mRemainingLongs -= 2;
                return quad(x(thePreviousQuad), mLongIter.next(), mLongIter.next(), thePreviousQuad.getContext());

            case SortedBinaryToLongIteratorsFactory.DIFFY_DIFFCONTEXT:
                mRemainingLongs -= 3;
                return quad(x(thePreviousQuad), mLongIter.next(), mLongIter.next(), mLongIter.next());
                
            case SortedBinaryToLongIteratorsFactory.DIFFY_NOCONTEXT:
                mRemainingLongs -= 2;
                // The three-argument quad carries no context.
                return quad(x(thePreviousQuad), mLongIter.next(), mLongIter.next());

            case SortedBinaryToLongIteratorsFactory.DIFFX_SAMECONTEXT:
                mRemainingLongs -= 3;
                return quad(mLongIter.next(), mLongIter.next(), mLongIter.next(), thePreviousQuad.getContext());

            case SortedBinaryToLongIteratorsFactory.DIFFX_DIFFCONTEXT:
                mRemainingLongs -= 4;
                return quad(mLongIter.next(), mLongIter.next(), mLongIter.next(), mLongIter.next());

            case SortedBinaryToLongIteratorsFactory.DIFFX_NOCONTEXT:
                mRemainingLongs -= 3;
                return quad(mLongIter.next(), mLongIter.next(), mLongIter.next());

            case SortedBinaryToLongIteratorsFactory.DIFFZ_DIFFCONTEXT_Z:
                mRemainingLongs--;
                // The count of 1 is implied by the header and is not read.
                return quad(x(thePreviousQuad), y(thePreviousQuad), 1L, mLongIter.next());

            case SortedBinaryToLongIteratorsFactory.DIFFY_SAMECONTEXT_Z:
                mRemainingLongs--;
                return quad(x(thePreviousQuad), mLongIter.next(), 1L, thePreviousQuad.getContext());

            case SortedBinaryToLongIteratorsFactory.DIFFY_DIFFCONTEXT_Z:
                mRemainingLongs -= 2;
                return quad(x(thePreviousQuad), mLongIter.next(), 1L, mLongIter.next());

            case SortedBinaryToLongIteratorsFactory.DIFFY_NOCONTEXT_Z:
                mRemainingLongs--;
                return quad(x(thePreviousQuad), mLongIter.next(), 1L);

            case SortedBinaryToLongIteratorsFactory.DIFFX_SAMECONTEXT_Z:
                mRemainingLongs -= 2;
                return quad(mLongIter.next(), mLongIter.next(), 1L, thePreviousQuad.getContext());

            case SortedBinaryToLongIteratorsFactory.DIFFX_DIFFCONTEXT_Z:
                mRemainingLongs -= 3;
                return quad(mLongIter.next(), mLongIter.next(), 1L, mLongIter.next());

            case SortedBinaryToLongIteratorsFactory.DIFFX_NOCONTEXT_Z:
                mRemainingLongs -= 2;
                return quad(mLongIter.next(), mLongIter.next(), 1L);

            default:
                throw new RuntimeException("Corrupted quad compression format " + header);
        }

    }

}
