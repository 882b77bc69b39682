/*
 * Long-key sorter over a single memory block whose slot size, power-of-two bit position and key
 * offset are all chosen by the caller, unlike the conventional long sorters with their fixed
 * 16-byte layout.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.MemoryBlockAccessor;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

public class LongHashSetMemoryBlockSorter extends LongOptimizedBaseSorter<MemoryBlock> {
    public LongHashSetMemoryBlockSorter(int theSlotSize, int theSlotSizeBitPosition, int theLongValueOffset) {
        super(theSlotSize, theSlotSizeBitPosition, theLongValueOffset);
    }

    @Override
    protected SourceAccessor<MemoryBlock> createAccessor() {
        return new MemoryBlockAccessor(slotSize());
    }
}
