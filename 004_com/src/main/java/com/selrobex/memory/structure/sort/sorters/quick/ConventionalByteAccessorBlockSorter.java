/*
 * Quick sort variant on the conventional sorter base that reads slots through a byte reader/writer
 * spanning a memory block chain instead of a single memory block. Its only work is to pass the
 * constructor arguments to the base and to supply the accessor that the base uses for all slot
 * reads.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.ByteAccessorSourceAccessor;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

import java.util.function.Supplier;

public final class ConventionalByteAccessorBlockSorter
        extends BaseConventionalSorter<MemoryBlockChainByteReaderWriter> {
    public ConventionalByteAccessorBlockSorter(Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                               MemoryContext theMemoryContext,
                                               MemoryBlockChainFactory theMemoryBlockChainFactory) {
        // The base constructor takes the context first, so the first two arguments are swapped
        // when passed on.
        super(theMemoryContext, theDataMemoryBlockChainHolder, theMemoryBlockChainFactory);
    }

    @Override
    protected SourceAccessor<MemoryBlockChainByteReaderWriter> createAccessor() {
        // The accessor is built with the base's slot size, so its slot arithmetic matches the
        // sorter's.
        return new ByteAccessorSourceAccessor(slotSize());
    }
}
