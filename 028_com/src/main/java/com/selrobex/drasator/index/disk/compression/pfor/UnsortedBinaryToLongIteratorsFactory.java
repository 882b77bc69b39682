/*
 * Pairs an encoder and a decoder for unsorted BinaryCount entries, each written independently of
 * the previous one as a header code plus x, y, z and the context, in that order. The header's low
 * bits say whether a context follows. The bit with value 8 marks a z of 1 that is not stored. Both
 * nested iterators share the BinaryTransformer given to the factory. Because nothing is diffed,
 * filtersDuplicates reports false.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;

import java.util.Iterator;

class UnsortedBinaryToLongIteratorsFactory implements ElementToLongIteratorFactory<BinaryCount>{

    /**
     * Codes 1 and 2 mark entries with and without context. The _Z forms are the same codes with 8
     * added (9 and 10) and are used when z is 1.
     */
    static final byte HAS_CONTEXT = 0b0001;
    static final byte NO_CONTEXT = 0b0010;
    static final byte HAS_CONTEXT_Z = 0b1001;
    static final byte NO_CONTEXT_Z = 0b1010;
    private final BinaryTransformer mTransformer;

    UnsortedBinaryToLongIteratorsFactory(final BinaryTransformer theTransformer) {
        mTransformer = theTransformer;
    }

    @Override
    public UnsortedBinaryToLongIterator getElementToLongIterator(final Iterator<BinaryCount> theElementIterator, final int theAlignment) {
        return new UnsortedBinaryToLongIterator(theElementIterator, mTransformer , theAlignment);
    }

    @Override
    public UnsortedLongToBinaryIterator getLongToElementIterator(final LongIterator theLongIterator, final int theAlignment) {
        return new UnsortedLongToBinaryIterator(theLongIterator, mTransformer, theAlignment);
    }

    @Override
    public boolean filtersDuplicates() {
        return false;
    }

    private static class UnsortedBinaryToLongIterator extends AbstractBinaryToLongIterator {

        public UnsortedBinaryToLongIterator(final Iterator<BinaryCount> theBinaryIter, final BinaryTransformer theTransformer, final int theAlignment) {
            super(theBinaryIter, theTransformer, theAlignment);
        }

        private void writeZ(final long theZ, final byte theDiffId) {
            // Example: z of 1 with HAS_CONTEXT packs 8|1 = 9, which is HAS_CONTEXT_Z, and stores
            // no long; z of 7 packs 1 and stores 7.
            if (theZ == 1L) {
                // bit 8 marks a z value of one, which is then not written
                packSpecialByte(mPackedIndex, (byte)(8|theDiffId));
            }
            else {
                packSpecialByte(mPackedIndex, theDiffId);
                mElementLongArray[mNextElementIndex++] = theZ;
            }
        }

        @Override
        protected void writeElementIntoLongArray() {
            // The header is packed at mPackedIndex inside writeZ, apart from mElementLongArray, so
            // the long order stays x, y, z, context. Example: (3, 4, z 1, no context) gives header
            // 10 and the longs 3 then 4.
            if (mCurrentElement.hasContext()) {
                mElementLongArray[mNextElementIndex++] = x(mCurrentElement);
                mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                writeZ(z(mCurrentElement), HAS_CONTEXT);
                mElementLongArray[mNextElementIndex++] = mCurrentElement.getContext();
            }
            else {
                mElementLongArray[mNextElementIndex++] = x(mCurrentElement);
                mElementLongArray[mNextElementIndex++] = y(mCurrentElement);
                writeZ(z(mCurrentElement), NO_CONTEXT);
            }
            // Every element packs exactly one header, so mPackedIndex always advances by 4 here.
            mPackedIndex += 4;
        }
    }

    private static class UnsortedLongToBinaryIterator extends AbstractLongToBinaryIterator {

        public UnsortedLongToBinaryIterator(final LongIterator theLongIter, final BinaryTransformer theTransformer, final int theAlignment) {
            super(theLongIter, theTransformer, theAlignment);
        }

        @Override
        protected BinaryCount readElement(final byte header, final BinaryCount thePreviousBinary) {
            // Only the low four bits select the case, and each case lowers mRemainingLongs by the
            // longs it reads. Java's left-to-right argument evaluation keeps the next() calls in
            // x, y, z, context order. thePreviousBinary is not consulted, since each entry stands
            // alone.
            switch (header & 0x0F) {
                case HAS_CONTEXT: {
                    mRemainingLongs -= 4;
                    return quad(mLongIter.next(), mLongIter.next(), mLongIter.next(), mLongIter.next());
                }
                case NO_CONTEXT: {
                    mRemainingLongs -= 3;
                    return quad(mLongIter.next(), mLongIter.next(), mLongIter.next());
                }
                case HAS_CONTEXT_Z: {
                    mRemainingLongs -= 3;
                    // Z is restored as 1 because the writer skipped storing it when it equalled 1.
                    return quad(mLongIter.next(), mLongIter.next(), 1L, mLongIter.next());
                }
                case NO_CONTEXT_Z: {
                    mRemainingLongs -= 2;
                    return quad(mLongIter.next(), mLongIter.next(), 1L);
                }
                default: {
                    throw new RuntimeException("Corrupted quad compression format " + header);
                }
            }
        }
    }

}
