/*
 * Disk-backed single-long searcher that opens its index resource provider once the base index is
 * set, and closes it after the base closes. dispose runs close first, then disposes the base and
 * the provider. It takes no memory context, because its pivot is stored directly without a
 * byte-order round trip.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.search.resource.DefaultIndexResourceProvider;
import com.selrobex.memory.structure.search.resource.IndexResourceProvider;

import java.util.function.Supplier;

public final class LongDiskBinarySearcher extends LongBinarySearcher {
    private final IndexResourceProvider mIndexResourceProvider;

    public LongDiskBinarySearcher(FileReader theDefaultFileReader, Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder) {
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
