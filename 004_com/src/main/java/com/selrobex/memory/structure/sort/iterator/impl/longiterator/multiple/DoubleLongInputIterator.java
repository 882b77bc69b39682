/*
 * In-memory iterator over 16-byte slots, each holding two longs at offsets 0 and 8.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;

import java.util.function.Supplier;

public final class DoubleLongInputIterator extends BasePower2MultipleLongInputIterator {

    public DoubleLongInputIterator(final Supplier<MemoryBlockChain> theTapeArea, final MemoryContext theMemoryContext) {
        super(theTapeArea, theMemoryContext);
    }

    @Override
    protected int slotSizeBitPosition() {
        // Shift 4 means 16-byte slots, so a 4096-byte block holds 256 elements.
        return 4;
    }
}
