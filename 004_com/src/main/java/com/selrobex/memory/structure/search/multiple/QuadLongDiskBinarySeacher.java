/*
 * Disk-backed four-long searcher. It takes a memory context for byte order, plus a file reader and
 * a supplier of the data memory block chain, from which it builds its index resource provider. The
 * provider opens after the base init and closes after the base close. dispose closes first, then
 * disposes the base and finally the provider.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.search.resource.DefaultIndexResourceProvider;
import com.selrobex.memory.structure.search.resource.IndexResourceProvider;

import java.util.function.Supplier;

public final class QuadLongDiskBinarySeacher extends QuadLongBinarySearcher {
    private final IndexResourceProvider mIndexResourceProvider;

    public QuadLongDiskBinarySeacher(MemoryContext theMemoryContext, FileReader theDefaultFileReader, Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder) {
        super(theMemoryContext);
        mIndexResourceProvider = new DefaultIndexResourceProvider(theDefaultFileReader, theDataMemoryBlockChainHolder);
    }

    @Override
    public void init(BinaryIndex theIndex) {
        super.init(theIndex);
        mIndexResourceProvider.open();
    }

    @Override
    public void close() {
        super.close();
        mIndexResourceProvider.close();
    }

    @Override
    public void dispose() {
        close();

        super.dispose();
        mIndexResourceProvider.dispose();
    }
}
