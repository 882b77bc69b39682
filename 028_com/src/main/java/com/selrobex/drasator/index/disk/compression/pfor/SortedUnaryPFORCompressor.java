/*
 * Supplies the sorted, diff-encoding factory for UnaryCount entries to
 * AbstractPFORUnaryCompressor, using one factory instance per compressor.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.UnaryCount;

public class SortedUnaryPFORCompressor extends AbstractPFORUnaryCompressor {
    private final SortedUnaryToLongIteratorsFactory mFactory = new SortedUnaryToLongIteratorsFactory();

    @Override
    protected ElementToLongIteratorFactory<UnaryCount> getElementToLongIteratorFactory() {
        return mFactory;
    }


}
