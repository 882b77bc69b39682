package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;

import java.util.function.Supplier;

/**
 * In-memory iterator over 8-byte slots, one long per element.
 */
public final class LongInputIterator extends BasePower2MultipleLongInputIterator {

    public LongInputIterator(final Supplier<MemoryBlockChain> theTapeArea, final MemoryContext theMemoryContext) {
        super(theTapeArea, theMemoryContext);
    }

    @Override
    protected int slotSizeBitPosition() {
        return 3;    
    }

    @Override
    public long longValue(final int theInputId) {
        // Reads the long at the start of the current slot, the same value longValue returns with
        // offset 0.
        return mMemoryBlock.getLong(mElementOffset);
    }
}
