/*
 * Rebuilds Quad elements from packed longs for the base decoding iterator, which walks the header
 * codes and hands each readElement the previously decoded Quad. Unlike the BinaryCount variant, z
 * here also comes from the QuadTransformer, and new Quads are built through it with or without a
 * context.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;

/**
 * Abstract implementation of a  LongToElementIterator to deserialize
 * the longs back into Quad form.
 */
abstract class AbstractLongToQuadIterator extends AbstractLongToElementIterator<Quad> {

    private final QuadTransformer mTransformer;

    public AbstractLongToQuadIterator(final LongIterator theLongIter,
                                      final QuadTransformer theTransformer,
                                      final int theAlignment) {
        super(theLongIter, theAlignment);
        mTransformer = theTransformer;
    }

    protected long x(final Quad theQuad) {
        return mTransformer.getX(theQuad);
    }

    protected long y(final Quad theQuad) {
        return mTransformer.getY(theQuad);
    }

    protected long z(final Quad theQuad) {
        return mTransformer.getZ(theQuad);
    }

    protected Quad quad(final long x, final long y, final long z) {
        return mTransformer.create(x, y, z);
    }

    protected Quad quad(final long x, final long y, final long z, final long theContext) {
        return mTransformer.create(x, y, z, theContext);
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractLongToElementIterator#getBaseElement()
     */
    @Override
    protected Quad getBaseElement() {
        // Previous element for the first decoded Quad, with every field zero.
        return Quads.create(0L, 0L, 0L, 0L);
    }

    @Override
    protected Quad[] createElementArray() {
        // Sized to the eight element codes a single header long can hold.
        return new Quad[8];
    }
}
