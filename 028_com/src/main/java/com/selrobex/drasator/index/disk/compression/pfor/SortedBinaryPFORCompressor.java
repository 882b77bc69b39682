/*
 * Supplies AbstractPFORBinaryCompressor with one SortedBinaryToLongIteratorsFactory, built at
 * construction and returned on every call; its transformer picks the x and y of each BinaryCount.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;

/**
 * Compressor for {@link BinaryCount} iterators
 */
public class SortedBinaryPFORCompressor extends AbstractPFORBinaryCompressor {

    final SortedBinaryToLongIteratorsFactory mFactory;

    public SortedBinaryPFORCompressor(BinaryTransformer theTransformer) {
        mFactory = new SortedBinaryToLongIteratorsFactory(theTransformer);
    }

    /**
     * Picks the transformer that matches the given index order.
     */
    public SortedBinaryPFORCompressor(IndexOrder theOrder) {
        mFactory = new SortedBinaryToLongIteratorsFactory(BinaryTransformers.getTransformer(theOrder));
    }

    @Override
    protected ElementToLongIteratorFactory<BinaryCount> getElementToLongIteratorFactory() {
        return mFactory;
    }
}
