/*
 * Fixes the BinaryCount-specific size figures and array allocation for the patched
 * frame-of-reference compressor base, leaving the encoding itself to subclasses.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.BinaryCount;

/**
 * <p>An abstract Patched Frame Of Reference DataCompressor implementation for BinaryCount elements.</p>
 */
abstract class AbstractPFORBinaryCompressor extends AbstractPFORDataCompressor<BinaryCount> {

    /* (non-Javadoc)
     * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractPFORDataCompressor#uncompressedSize()
     */
    @Override
    public int uncompressedSize() throws UnsupportedOperationException {
        return 32;
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractPFORDataCompressor#compressedMaxSize()
     */
    @Override
    public int compressedMaxSize() throws UnsupportedOperationException {
        // The compressed size is bounded by the same 32 reported as the uncompressed size.
        return uncompressedSize();
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractPFORDataCompressor#compressedMinSize()
     */
    @Override
    public int compressedMinSize() throws UnsupportedOperationException {
        return 3;
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.index.disk.compression.pfor.AbstractPFORDataCompressor#array(int)
     */
    @Override
    protected BinaryCount[] array(final int theSize) {
        // Needed because Java cannot instantiate an array of a generic type parameter, so the
        // concrete element type supplies it.
        return new BinaryCount[theSize];
    }
}
