/*
 * Quad compressor for unsorted data that plugs the unsorted quad/long iterator factory into the
 * shared PFOR quad compression base.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.index.disk.compression.UnsortedDataCompressor;

public class UnsortedTernaryPFORCompressor extends AbstractPFORQuadCompressor implements UnsortedDataCompressor<Quad> {

    final UnsortedQuadToLongIteratorsFactory mFactory;

    /**
     * Uses the given transformer as is.
     */
    public UnsortedTernaryPFORCompressor(QuadTransformer theTransformer) {
        mFactory = new UnsortedQuadToLongIteratorsFactory(theTransformer);
    }

    /**
     * Looks up the transformer that matches the index order.
     */
    public UnsortedTernaryPFORCompressor(IndexOrder theOrder) {
        mFactory = new UnsortedQuadToLongIteratorsFactory(QuadTransformers.getTransformer(theOrder));
    }

    /**
     * Returns the same factory instance on every call.
     */
    @Override
    protected ElementToLongIteratorFactory<Quad> getElementToLongIteratorFactory() {
        return mFactory;
    }
}
