/*
 * Creates the encoder and decoder for binary elements from one shared BinaryTransformer, and
 * defines the header codes both sides agree on.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;

import java.util.Iterator;

/**
 * Factory for {@link SortedBinaryToLongIterator}. Implements the ElementToLongIterator logic for binary indexes.
 */
class SortedBinaryToLongIteratorsFactory implements ElementToLongIteratorFactory<BinaryCount> {

    /**
     * Codes 1 to 7 name the first field that differs from the previous element (Z: only count or
     * context, Y: y, X: x) and whether the context is reused, written or absent. The decoder
     * matches on the low 4 bits of the header.
     */
    final static byte DIFFZ_DIFFCONTEXT = 1;

    final static byte DIFFY_SAMECONTEXT = 2;
    final static byte DIFFY_DIFFCONTEXT = 3;
    final static byte DIFFY_NOCONTEXT = 4;

    final static byte DIFFX_SAMECONTEXT = 5;
    final static byte DIFFX_DIFFCONTEXT = 6;
    final static byte DIFFX_NOCONTEXT = 7;
    
    /**
     * Each _Z code is its base code plus 8 and is used when the count is 1 and therefore not
     * stored: DIFFX_NOCONTEXT (7) becomes 15.
     */
    final static byte DIFFZ_DIFFCONTEXT_Z = 9;

    final static byte DIFFY_SAMECONTEXT_Z = 10;
    final static byte DIFFY_DIFFCONTEXT_Z = 11;
    final static byte DIFFY_NOCONTEXT_Z = 12;

    final static byte DIFFX_SAMECONTEXT_Z = 13;
    final static byte DIFFX_DIFFCONTEXT_Z = 14;
    final static byte DIFFX_NOCONTEXT_Z = 15;
    
    private final BinaryTransformer mTransformer;

    SortedBinaryToLongIteratorsFactory(BinaryTransformer theTransformer) {
        mTransformer = theTransformer;
    }

    @Override
    public SortedBinaryToLongIterator getElementToLongIterator(Iterator<BinaryCount> theElementIterator, int theAlignment) {
        return new SortedBinaryToLongIterator(theElementIterator, mTransformer, theAlignment);
    }

    @Override
    public SortedLongToBinaryIterator getLongToElementIterator(LongIterator theLongIterator, int theAlignment) {
        return new SortedLongToBinaryIterator(theLongIterator, mTransformer, theAlignment);
    }
    
    /**
     * True because SortedBinaryToLongIterator drops any element whose x, y and context match the
     * previous one.
     */
    @Override
    public boolean filtersDuplicates() {
        return true;
    }
}
