/*
 * Long-value binary searcher that also owns an index resource provider, built from the memory
 * context, file reader, data memory block chain supplier and block chain factory. init opens the
 * provider after the index is set, and close closes it after the base. dispose closes both before
 * disposing the base and then the provider.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.search.resource.ConventionalIndexResourceProvider;
import com.selrobex.memory.structure.search.resource.IndexResourceProvider;

import java.util.function.Supplier;

/**
 * BinarySearcher used to search long values within sorted array
 */
public final class LongOptimizedDiskBinarySearcher extends LongOptimizedBinarySearcher {

    private final IndexResourceProvider mIndexResourceProvider;

    public LongOptimizedDiskBinarySearcher(final MemoryContext theMemoryContext, final FileReader theDefaultFileReader, final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                        final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        mIndexResourceProvider = new ConventionalIndexResourceProvider(theMemoryContext, theDefaultFileReader, theDataMemoryBlockChainHolder, theMemoryBlockChainFactory);
    }

    @Override
    public void init(BinaryIndex theIndex) {
        super.init(theIndex);
        // Opened only after super.init has stored the index.
        mIndexResourceProvider.open();
    }

    @Override
    public void close() {
        super.close();
        mIndexResourceProvider.close();
    }

    @Override
    public void dispose() {
        // close runs first, so the provider is closed before it is disposed.
        close();
        super.dispose();
        mIndexResourceProvider.dispose();
    }
}
