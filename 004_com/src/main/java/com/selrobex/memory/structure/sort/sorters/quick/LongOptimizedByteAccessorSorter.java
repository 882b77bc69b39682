/*
 * Long-key sorter with the fixed 16-byte conventional layout whose slots are read through a byte
 * reader/writer over a memory block chain. It passes its arguments unchanged to the base and
 * supplies the accessor.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.ByteAccessorSourceAccessor;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

import java.util.function.Supplier;

public final class LongOptimizedByteAccessorSorter extends ConventionalLongOptimizedBaseSorter<MemoryBlockChainByteReaderWriter> {
    public LongOptimizedByteAccessorSorter(MemoryContext theMemoryContext,
                                           Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                           MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theMemoryContext, theDataMemoryBlockChainSupplier, theMemoryBlockChainFactory);
    }

    @Override
    protected SourceAccessor<MemoryBlockChainByteReaderWriter> createAccessor() {
        // The accessor is sized by the base's slot size, so its reads line up with the 16-byte
        // slots.
        return new ByteAccessorSourceAccessor(slotSize());
    }
}
