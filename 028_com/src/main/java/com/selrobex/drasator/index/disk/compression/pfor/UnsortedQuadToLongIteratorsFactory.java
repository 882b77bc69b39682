/*
 * Converts quads to and from flat streams of longs for PFOR compression, without sorting, removing
 * duplicates or delta coding. The writer emits x, y and z through the shared transformer, then the
 * context only if the quad has one, and packs a per-quad header code saying which case applies.
 * The reader uses that header to decide whether to pull three or four longs. The two constants on
 * this class are the contract between the two iterators.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;

import java.util.Iterator;

class UnsortedQuadToLongIteratorsFactory implements ElementToLongIteratorFactory<Quad> {

    /**
     * HAS_CONTEXT means four longs follow for the quad; NO_CONTEXT means three.
     */
    static final byte HAS_CONTEXT = 0x01;
    static final byte NO_CONTEXT = 0x02;

    private final QuadTransformer mTransformer;

    UnsortedQuadToLongIteratorsFactory(QuadTransformer theTransformer) {
        mTransformer = theTransformer;
    }

    @Override
    public UnsortedQuadToLongIterator getElementToLongIterator(Iterator<Quad> theElementIterator, int theAlignment) {
        return new UnsortedQuadToLongIterator(theElementIterator, mTransformer, theAlignment);
    }

    @Override
    public UnsortedLongToQuadIterator getLongToElementIterator(LongIterator theLongIterator, int theAlignment) {
        return new UnsortedLongToQuadIterator(theLongIterator, mTransformer, theAlignment);
    }

    @Override
    public boolean filtersDuplicates() {
        // Repeated quads in the input pass through unchanged.
        return false;
    }

    // Inner Classes //

    private static class UnsortedQuadToLongIterator extends AbstractQuadToLongIterator {

        public UnsortedQuadToLongIterator(Iterator<Quad> theQuadIter, QuadTransformer theTransformer, int theAlignment) {
            super(theQuadIter, theTransformer, theAlignment);
        }

        @Override
        protected void writeElementIntoLongArray() {
            // The write order x, y, z, context must match the argument order of quad() in the
            // reader.
            mElementLongArray[mNextElementIndex++] = x(mCurrentElement);
            mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
            mElementLongArray[mNextElementIndex++] = z(mCurrentElement);

            if (mCurrentElement.hasContext()) {
                packSpecialByte(mPackedIndex, HAS_CONTEXT);
                mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
            }
            else {
                packSpecialByte(mPackedIndex, NO_CONTEXT);
            }

            // The header slot advances by 4 in both cases.
            mPackedIndex += 4;
        }
    }

    private static class UnsortedLongToQuadIterator extends AbstractLongToQuadIterator {

        public UnsortedLongToQuadIterator(LongIterator theLongIter, QuadTransformer theTransformer, int theAlignment) {
            super(theLongIter, theTransformer, theAlignment);
        }

        @Override
        protected Quad readElement(byte header, Quad thePreviousQuad) {
            // Only the low four bits carry the code, so for example 0x31 masks to 0x01, which is
            // HAS_CONTEXT.
            header &= (byte) 0x0F;

            switch (header) {
                case HAS_CONTEXT:
                    // thePreviousQuad is never used, so each quad decodes on its own;
                    // mRemainingLongs drops by exactly the number of longs consumed.
                    mRemainingLongs -= 4;
                    return quad(mLongIter.next(), mLongIter.next(), mLongIter.next(), mLongIter.next());
                case NO_CONTEXT:
                    mRemainingLongs -= 3;
                    return quad(mLongIter.next(), mLongIter.next(), mLongIter.next());
                default:
                    // Any code other than 0x01 or 0x02 means the stream is not in this format.
                    throw new RuntimeException("Corrupted quad compression format " + header);
            }
        }
    }
}
