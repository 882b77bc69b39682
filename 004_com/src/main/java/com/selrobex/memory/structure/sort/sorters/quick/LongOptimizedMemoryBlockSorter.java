/*
 * Long-key sorter with the fixed 16-byte conventional layout whose slots are read from a single
 * memory block. It passes its arguments unchanged to the base and supplies the accessor.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.MemoryBlockAccessor;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

import java.util.function.Supplier;

public final class LongOptimizedMemoryBlockSorter extends ConventionalLongOptimizedBaseSorter<MemoryBlock> {
    public LongOptimizedMemoryBlockSorter(MemoryContext theMemoryContext,
                                          Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                          MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theMemoryContext, theDataMemoryBlockChainSupplier, theMemoryBlockChainFactory);
    }

    @Override
    protected SourceAccessor<MemoryBlock> createAccessor() {
        // The accessor is sized by the base's slot size, so its reads line up with the 16-byte
        // slots.
        return new MemoryBlockAccessor(slotSize());
    }
}
