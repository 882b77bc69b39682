/*
 * Base for iterators that split quads into longs, reading each component through a QuadTransformer
 * so the component order follows whichever transformer was supplied.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;

import java.util.Iterator;

abstract class AbstractQuadToLongIterator extends AbstractElementToLongIterator<Quad> {
    
    protected final QuadTransformer mTransformer;
    
    public AbstractQuadToLongIterator(Iterator<Quad> theQuadIter, final QuadTransformer theTransformer, final int theAlignment) {
        super(theQuadIter, theAlignment);
        mTransformer = theTransformer;
    }
    
    protected long x(Quad theQuad) {
        return mTransformer.getX(theQuad);
    }
    
    protected long y(Quad theQuad) {
        return mTransformer.getY(theQuad);
    }
    
    protected long z(Quad theQuad) {
        return mTransformer.getZ(theQuad);
    }
    
    @Override
    protected int getMaxElementSize() {
        // Each quad is reported as at most 4 in size, whatever a subclass actually emits.
        return 4;
    }
}
