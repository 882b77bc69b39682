/*
 * Unsorted PFOR compressor for unary counts; the base class gets one factory, created with the
 * compressor and reused on every call.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.disk.compression.UnsortedDataCompressor;

public class UnsortedUnaryPFORCompressor extends AbstractPFORUnaryCompressor implements UnsortedDataCompressor<UnaryCount> {

    private final UnsortedUnaryToLongIteratorsFactory mFactory = new UnsortedUnaryToLongIteratorsFactory();

    @Override
    protected ElementToLongIteratorFactory<UnaryCount> getElementToLongIteratorFactory() {
        return mFactory;
    }
}
