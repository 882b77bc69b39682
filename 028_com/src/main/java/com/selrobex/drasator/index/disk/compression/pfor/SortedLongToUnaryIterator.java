/*
 * Decodes longs back into UnaryCount entries for sorted unary data, reversing the diff encoding of
 * SortedUnaryToLongIterator. The low four bits of each header choose which fields come from the
 * stream and which are copied from the previously decoded entry. Every case lowers mRemainingLongs
 * by exactly the number of longs it pulls from mLongIter.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;

/**
 * Convert longs to unary values
 * 
 */
class SortedLongToUnaryIterator extends AbstractLongToElementIterator<UnaryCount> {

    public SortedLongToUnaryIterator(final LongIterator theLongIter, final int theAlignment) {
        super(theLongIter, theAlignment);
    }

    private UnaryCount triple(final long theX, final long theY, final long theContext) {
        return UnaryCounts.create(theX, theY, theContext);
    }

    private UnaryCount triple(final long theX, final long theY) {
        return UnaryCounts.create(theX, theY);
    }

    @Override
    protected UnaryCount readElement(byte header, final UnaryCount thePreviousQuad) {
        // Only the low four bits carry the code, so higher bits are cleared before the switch; any
        // value outside the five handled codes raises a RuntimeException.
        header &= 0x0F;

        switch (header) {
            case SortedUnaryToLongIteratorsFactory.DIFFY_DIFFCONTEXT: {
                mRemainingLongs -= 2;
                // X is unchanged, so only the count and then the context are read. Java evaluates
                // arguments left to right, which keeps the next() calls in the order the writer
                // stored them.
                return triple(thePreviousQuad.getX(), mLongIter.next(), mLongIter.next());
            }
            case SortedUnaryToLongIteratorsFactory.DIFFY_NOCONTEXT: {
                mRemainingLongs -= 1;
                return triple(thePreviousQuad.getX(), mLongIter.next());
            }
            case SortedUnaryToLongIteratorsFactory.DIFFX_SAMECONTEXT: {
                mRemainingLongs -= 2;
                // The context is copied from the previous entry; the writer only picks this code
                // when that entry had a matching context.
                return triple(mLongIter.next(), mLongIter.next(), thePreviousQuad.getContext());
            }
            case SortedUnaryToLongIteratorsFactory.DIFFX_DIFFCONTEXT: {
                mRemainingLongs -= 3;
                return triple(mLongIter.next(), mLongIter.next(), mLongIter.next());
            }
            case SortedUnaryToLongIteratorsFactory.DIFFX_NOCONTEXT: {
                mRemainingLongs -= 2;
                return triple(mLongIter.next(), mLongIter.next());
            }
            default: {
                throw new RuntimeException("Corrupted triple compression format " + header);
            }
        }
    }

    @Override
    protected UnaryCount getBaseElement() {
        // This element has all three fields set to zero. The writer's first entry always carries a
        // DIFFX code, and those cases here never read thePreviousQuad.
        return UnaryCounts.create(0L, 0L, 0L);
    }

    @Override
    protected UnaryCount[] createElementArray() {
        return new UnaryCount[8];
    }

}
