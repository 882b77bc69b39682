/*
 * Rebuilds Quad elements from a long stream using eleven header codes, reusing the fields of
 * thePreviousQuad that the code says were not stored. The low 4 bits of the header select the
 * case. Longs are consumed by next() calls in argument order x, y, z, context, and mRemainingLongs
 * falls by the number read, from 0 for code 1 up to 4 for code 10.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;

class SortedLongToQuadIterator extends AbstractLongToQuadIterator {

    public SortedLongToQuadIterator(LongIterator theLongIter, QuadTransformer theTransformer, int theAlignment) {
        super(theLongIter, theTransformer, theAlignment);
    }

    @Override
    protected Quad readElement(byte header, Quad thePreviousQuad) {

        header = (byte) (header & 15);

        switch(header) {

            // Codes 1 to 5 keep x and y from the previous element, 6 to 8 keep only x, and 9 to 11
            // read x anew. In each group, cases passing thePreviousQuad.getContext() reuse the
            // context, and the three-argument quad calls carry none.
            case 1:
                return quad(x(thePreviousQuad), y(thePreviousQuad), z(thePreviousQuad));

            case 2:
                mRemainingLongs--;
                return quad(x(thePreviousQuad), y(thePreviousQuad), z(thePreviousQuad), mLongIter.next());

            case 3:
                mRemainingLongs--;
                return quad(x(thePreviousQuad), y(thePreviousQuad), mLongIter.next(), thePreviousQuad.getContext());

            case 4:
                mRemainingLongs -= 2;
                return quad(x(thePreviousQuad), y(thePreviousQuad), mLongIter.next(), mLongIter.next());

            case 5:
                mRemainingLongs--;
                return quad(x(thePreviousQuad), y(thePreviousQuad), mLongIter.next());

            case 6:
                mRemainingLongs -= 2;
                return quad(x(thePreviousQuad), mLongIter.next(), mLongIter.next(), thePreviousQuad.getContext());

            case 7:
                mRemainingLongs -= 3;
                return quad(x(thePreviousQuad), mLongIter.next(), mLongIter.next(), mLongIter.next());

            case 8:
                mRemainingLongs -= 2;
                return quad(x(thePreviousQuad), mLongIter.next(), mLongIter.next());

            case 9:
                mRemainingLongs -= 3;
                return quad(mLongIter.next(), mLongIter.next(), mLongIter.next(), thePreviousQuad.getContext());

            case 10:
                mRemainingLongs -= 4;
                return quad(mLongIter.next(), mLongIter.next(), mLongIter.next(), mLongIter.next());

            case 11:
                mRemainingLongs -= 3;
                return quad(mLongIter.next(), mLongIter.next(), mLongIter.next());

            // Codes 0 and 12 to 15 have no case in this format.
            default:
                throw new RuntimeException("Corrupted quad compression format " + header);
        }

    }

}
