/*
 * Disk-backed three-long searcher that builds an index resource provider from a file reader and a
 * supplier of the data memory block chain. Its lifecycle wraps the base one: init opens the
 * provider after the base init, and close closes it after the base close. dispose first closes,
 * then disposes the base and finally the provider.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.search.resource.DefaultIndexResourceProvider;
import com.selrobex.memory.structure.search.resource.IndexResourceProvider;

import java.util.function.Supplier;

public final class TripleLongDiskBinarySearcher extends TripleLongBinarySearcher {
    private final IndexResourceProvider mIndexResourceProvider;


    public TripleLongDiskBinarySearcher(MemoryContext theMemoryContext, FileReader theDefaultFileReader, Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder) {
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
