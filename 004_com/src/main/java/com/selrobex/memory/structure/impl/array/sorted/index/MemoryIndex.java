/*
 * Wraps an in-memory ByteReader as a BinaryIndex and counts slots through the supplied block
 * chain. open and close keep the interface's empty defaults, so there is nothing to release.
 */
package com.selrobex.memory.structure.impl.array.sorted.index;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;

import java.util.function.Supplier;

/**
 * Memory index
 *
 */
public final class MemoryIndex implements BinaryIndex {

    private final ByteReader mMemoryIndex;
    private final Supplier<MemoryBlockChain> mMemoryBlockChainObjectSupplier;

    public MemoryIndex(ByteReader theMemoryIndex, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
        mMemoryIndex = theMemoryIndex;
        mMemoryBlockChainObjectSupplier = theMemoryBlockChainObjectSupplier;
    }

    @Override
    public long slotsCount() {
        // The supplier is called on each request, so the count is never cached here.
        return mMemoryBlockChainObjectSupplier.get().getTotalElementsCount();
    }

    @Override
    public ByteReader getSource() {
        return mMemoryIndex;
    }
}
