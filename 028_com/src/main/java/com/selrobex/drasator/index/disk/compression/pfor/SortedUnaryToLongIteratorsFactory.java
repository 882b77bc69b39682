package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.UnaryCount;

import java.util.Iterator;

/**
 * A factory for constructing converters between <code>UnaryCount</code> and <code>long</code> values.  When iterating
 * over sorted indexes, we encode the entries based on their diffs against the previous entries.
 */
class SortedUnaryToLongIteratorsFactory implements ElementToLongIteratorFactory<UnaryCount> {

    static final byte DIFF_NOCONTEXT = 0b0001;

    static final byte DIFF_CONTEXT = 0b0010;

    static final byte DIFFZ_SAMECONTEXT = 0b0011;

    static final byte DIFFZ_DIFFCONTEXT = 0b0100;

    static final byte DIFFZ_NOCONTEXT = 0b0101;

    static final byte DIFFY_SAMECONTEXT = 0b0110;

    /**
     * The X field is the same, the count and the context are written
     */
    static final byte DIFFY_DIFFCONTEXT = 0b0111;

    /**
     * The X field is the same, only the count is written and the current entry has no context
     */
    static final byte DIFFY_NOCONTEXT = 0b1000;

    /**
     * The X field is different and the two entries have the same context
     */
    static final byte DIFFX_SAMECONTEXT = 0b1001;

    /**
     * The X field is different and the two entries have different contexts
     */
    static final byte DIFFX_DIFFCONTEXT = 0b1010;

    /**
     * The X field is different and the current entry has no context
     */
    static final byte DIFFX_NOCONTEXT = 0b1011;


    SortedUnaryToLongIteratorsFactory() {
    }

    /**
     * The writer and the reader must agree on the codes above. The reader rejects any other
     * low-nibble value as corrupt.
     */
    @Override
    public SortedUnaryToLongIterator getElementToLongIterator(final Iterator<UnaryCount> theElementIterator, final int theAlignment) {
        return new SortedUnaryToLongIterator(theElementIterator, theAlignment);
    }

    @Override
    public SortedLongToUnaryIterator getLongToElementIterator(final LongIterator theLongIterator, final int theAlignment) {
        return new SortedLongToUnaryIterator(theLongIterator, theAlignment);
    }

    /**
     * True because the writer drops any entry whose x and context equal those of the previous
     * entry.
     */
    @Override
    public boolean filtersDuplicates() {
        return true;
    }
}
