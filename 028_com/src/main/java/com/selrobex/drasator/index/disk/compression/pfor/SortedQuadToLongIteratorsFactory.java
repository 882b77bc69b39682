package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;

import java.util.Iterator;

/**
 * A factory for constructing iterators over pairs of <code>long</code> and <code>Quad</code> values.  When iterating
 * over sorted indexes, we encode the quads based on their diffs against the previous entries.
 */
class SortedQuadToLongIteratorsFactory implements ElementToLongIteratorFactory<Quad> {

    /**
     * X, Y and Z are the same and the current quad does not have a context field
     */
    static final byte DIFF_NOCONTEXT = 0b0001;

    /**
     * The current quad has a context field with a difference
     */
    static final byte DIFF_CONTEXT = 0b0010;

    /**
     * Only the Z field is different and the two entries have the same context
     */
    static final byte DIFFZ_SAMECONTEXT = 0b0011;

    /**
     * Only the Z field is different and the two entries have different contexts
     */
    static final byte DIFFZ_DIFFCONTEXT = 0b0100;

    /**
     * Only the Z field is different but the two entries are triples
     */
    static final byte DIFFZ_NOCONTEXT = 0b0101;

    /**
     * Only the Y and Z field are different and the two entries have the same context
     */
    static final byte DIFFY_SAMECONTEXT = 0b0110;

    /**
     * Only the Y and Z fields are different and the two entries have different contexts
     */
    static final byte DIFFY_DIFFCONTEXT = 0b0111;

    /**
     * Only the Y and Z field are different but the two entries are triples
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
     * The X field is different and the current entry is a triple
     */
    static final byte DIFFX_NOCONTEXT = 0b1011;


    /**
     * Passed to both the writer and the reader this factory creates.
     */
    private final QuadTransformer mTransformer;

    SortedQuadToLongIteratorsFactory(final QuadTransformer theTransformer) {
        mTransformer = theTransformer;
    }

    /**
     * The writer and the reader come from the same factory. This keeps both on the same header
     * codes and the same transformer.
     */
    @Override
    public SortedQuadToLongIterator getElementToLongIterator(final Iterator<Quad> theElementIterator, final int theAlignment) {
        return new SortedQuadToLongIterator(theElementIterator, mTransformer, theAlignment);
    }

    @Override
    public SortedLongToQuadIterator getLongToElementIterator(final LongIterator theLongIterator, final int theAlignment) {
        return new SortedLongToQuadIterator(theLongIterator, mTransformer, theAlignment);
    }

    /**
     * True because the writer emits nothing for a quad identical to the one just before it, so
     * adjacent duplicates drop out of the stream.
     */
    @Override
    public boolean filtersDuplicates() {
        return true;
    }
}
