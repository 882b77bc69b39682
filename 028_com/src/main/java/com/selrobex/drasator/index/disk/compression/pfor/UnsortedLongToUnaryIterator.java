/*
 * Decodes longs into UnaryCount entries that each stand alone. The low four bits of each header
 * say whether three longs (with context) or two (without) follow, and the previous entry plays no
 * part. mRemainingLongs drops by the number of longs each case reads.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;

/**
 * Convert longs to unary values
 * 
 */
class UnsortedLongToUnaryIterator extends AbstractLongToElementIterator<UnaryCount> {

    public UnsortedLongToUnaryIterator(final LongIterator theLongIter, final int theAlignment) {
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
        // Higher bits are masked off, so only codes 1 and 2 are accepted; any other value raises a
        // RuntimeException.
        header &= 0x0F;

        switch (header) {
            // entry with a context
            case 1: {
                mRemainingLongs -= 3;
                return triple(mLongIter.next(), mLongIter.next(), mLongIter.next());
            }
            // entry without a context
            case 2: {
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
        // All three fields are zero; readElement in this class ignores thePreviousQuad, so it
        // never reads them.
        return UnaryCounts.create(0L, 0L, 0L);
    }

    @Override
    protected UnaryCount[] createElementArray() {
        return new UnaryCount[8];
    }

}
