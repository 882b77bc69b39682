/*
 * Provides the sorted, diff-encoding PFOR compressor for quads by building one
 * SortedQuadToLongIteratorsFactory and handing it to AbstractPFORQuadCompressor through
 * getElementToLongIteratorFactory.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;

public class SortedTernaryPFORCompressor extends AbstractPFORQuadCompressor {
    final SortedQuadToLongIteratorsFactory mFactory;

    public SortedTernaryPFORCompressor(final QuadTransformer theTransformer) {
        super();
        mFactory = new SortedQuadToLongIteratorsFactory(theTransformer);
    }

    /**
     * Gets the transformer for the given IndexOrder from QuadTransformers instead of taking one
     * directly.
     */
    public SortedTernaryPFORCompressor(final IndexOrder theOrder) {
        super();
        mFactory = new SortedQuadToLongIteratorsFactory(QuadTransformers.getTransformer(theOrder));
    }

    @Override
    protected ElementToLongIteratorFactory<Quad> getElementToLongIteratorFactory() {
        return mFactory;
    }

}
