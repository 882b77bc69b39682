/*
 * Feeds BinaryCount elements to the long-packing iterator base, which packs elements into aligned
 * blocks of longs behind a header long. Subclasses obtain x and y through the supplied
 * BinaryTransformer, whereas z is always the element's own count, and each element is budgeted at
 * most four longs.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;

import java.util.Iterator;

/**
 * Abstract implementation of ElementToLongIterator for BinaryCount elements
 */

abstract class AbstractBinaryToLongIterator extends AbstractElementToLongIterator<BinaryCount> {

    /**
     * Required for transforming each BinaryCount into an x, y, and z value
     */
    protected final BinaryTransformer mTransformer;

    public AbstractBinaryToLongIterator(final Iterator<BinaryCount> theBinaryIter,
                                        final BinaryTransformer theTransformer,
                                        final int theAlignment) {

        // The alignment becomes the block length in longs, and the base class skips ahead to its
        // end before each new block.
        super(theBinaryIter, theAlignment);
        mTransformer = theTransformer;
    }

    protected long x(final BinaryCount theBinary) {
        return mTransformer.getX(theBinary);
    }

    protected long y(final BinaryCount theBinary) {
        return mTransformer.getY(theBinary);
    }

    protected long z(final BinaryCount theBinary) {
        return theBinary.getCount();
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractElementToLongIterator#getMaxElementSize()
     */
    @Override
    protected int getMaxElementSize() {
        return 4;
    }

}
