/*
 * Pins the Quad size limits and array creation, leaving only the element-to-long iterator factory
 * for subclasses to supply.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.Quad;

abstract class AbstractPFORQuadCompressor extends AbstractPFORDataCompressor<Quad> {

    /**
     * {@inheritDoc}
     */
    @Override
    public int uncompressedSize() throws UnsupportedOperationException {
        return 32;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compressedMaxSize() throws UnsupportedOperationException {
        // The worst case is no saving: the compressed size equals the uncompressed 32.
        return uncompressedSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compressedMinSize() throws UnsupportedOperationException {
        return 3;
    }

    @Override
    protected Quad[] array(final int theSize) {
        return new Quad[theSize];
    }
}
