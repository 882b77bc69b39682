/*
 * Rebuilds BinaryCount elements from a stream of packed longs. The base class reads each header
 * long, calls readElement once per 4-bit code with the previously decoded element, and then skips
 * to the end of the aligned block. Subclasses use x, y and z to read that previous element, and
 * quad to build the new one through the BinaryTransformer.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;

/**
 * Abstract implementation of a  LongToElementIterator to deserialize
 * the longs back into BinaryCount form.
 */
abstract class AbstractLongToBinaryIterator extends AbstractLongToElementIterator<BinaryCount> {

    private final BinaryTransformer mTransformer;

    public AbstractLongToBinaryIterator(final LongIterator theLongIter,
                                        final BinaryTransformer theTransformer,
                                        final int theAlignment) {
        super(theLongIter, theAlignment);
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

    protected BinaryCount quad(final long x, final long y, final long z) {
        return mTransformer.create(x, y, z);
    }

    protected BinaryCount quad(final long x, final long y, final long z, final long theContext) {
        return mTransformer.create(x, y, z, theContext);
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractLongToElementIterator#getBaseElement()
     */
    @Override
    protected BinaryCount getBaseElement() {
        // Serves as the previous element for the first readElement call, so the first element is
        // decoded relative to all-zero fields.
        return BinaryCounts.create(0L, 0L, 0L, 0L);
    }

    @Override
    protected BinaryCount[] createElementArray() {
        // Eight slots, since one header long carries at most eight 4-bit element codes.
        return new BinaryCount[8];
    }
}
