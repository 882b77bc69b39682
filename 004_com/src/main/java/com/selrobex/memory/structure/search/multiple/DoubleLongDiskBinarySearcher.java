/*
 * Disk-backed two-long searcher that ties an index resource provider, built from a file reader and
 * a supplier of the data memory block chain, to the searcher's lifecycle. init opens the provider
 * after the base index is set, and close releases the base first and then the provider. dispose
 * closes before disposing the base and then the provider.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.search.resource.DefaultIndexResourceProvider;
import com.selrobex.memory.structure.search.resource.IndexResourceProvider;

import java.util.function.Supplier;

public final class DoubleLongDiskBinarySearcher extends DoubleLongBinarySearcher {
    private final IndexResourceProvider mIndexResourceProvider;


    public DoubleLongDiskBinarySearcher(MemoryContext theMemoryContext, FileReader theDefaultFileReader,
                                        Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder) {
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
