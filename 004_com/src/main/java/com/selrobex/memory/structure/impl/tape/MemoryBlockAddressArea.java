/*
 * A final BaseBlockArea whose three overrides each just call the superclass. Block counting,
 * lookup by id and bulk creation therefore behave as in BaseBlockArea, and here they are declared
 * public.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;

public final class MemoryBlockAddressArea extends BaseBlockArea {
    public MemoryBlockAddressArea(MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theMemoryBlockChainFactory);
    }

    @Override
    public int getMemoryBlocksCount() {
        return super.getMemoryBlocksCount();
    }

    @Override
    public MemoryBlock getMemoryBlock(int theMemoryBlockId) {
        return super.getMemoryBlock(theMemoryBlockId);
    }

    @Override
    public void createMemoryBlocks(int theAcquiredMemoryBlocksCount) {
        super.createMemoryBlocks(theAcquiredMemoryBlocksCount);
    }
}
