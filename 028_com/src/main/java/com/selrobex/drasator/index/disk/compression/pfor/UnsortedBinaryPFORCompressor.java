/*
 * Provides the PFOR compressor for unsorted BinaryCount data. It builds one
 * UnsortedBinaryToLongIteratorsFactory, which writes every entry whole without diffing, and hands
 * it to AbstractPFORBinaryCompressor through getElementToLongIteratorFactory.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.UnsortedDataCompressor;

public class UnsortedBinaryPFORCompressor extends AbstractPFORBinaryCompressor implements UnsortedDataCompressor<BinaryCount> {
    final UnsortedBinaryToLongIteratorsFactory mFactory;

    public UnsortedBinaryPFORCompressor(final BinaryTransformer theTransformer) {
        super();
        mFactory = new UnsortedBinaryToLongIteratorsFactory(theTransformer);
    }

    /**
     * Looks up the transformer for the given IndexOrder from BinaryTransformers.
     */
    public UnsortedBinaryPFORCompressor(final IndexOrder theOrder) {
        super();
        mFactory = new UnsortedBinaryToLongIteratorsFactory(BinaryTransformers.getTransformer(theOrder));
    }

    @Override
    protected ElementToLongIteratorFactory<BinaryCount> getElementToLongIteratorFactory() {
        return mFactory;
    }

}
