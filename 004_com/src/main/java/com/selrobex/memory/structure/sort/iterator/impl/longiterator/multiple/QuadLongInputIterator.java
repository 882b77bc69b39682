/*
 * In-memory iterator over 32-byte slots, each holding four longs at offsets 0, 8, 16 and 24.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;

import java.util.function.Supplier;

public final class QuadLongInputIterator extends BasePower2MultipleLongInputIterator {

    public QuadLongInputIterator(final Supplier<MemoryBlockChain> theTapeArea, final MemoryContext theMemoryContext) {
        super(theTapeArea, theMemoryContext);
    }

    @Override
    protected int slotSizeBitPosition() {
        // Shift 5 means 32-byte slots, so a 4096-byte block holds 128 elements.
        return 5;    
    }
}
