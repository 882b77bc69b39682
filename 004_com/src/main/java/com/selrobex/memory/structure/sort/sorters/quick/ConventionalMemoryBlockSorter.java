/*
 * Conventional sorter whose source is one MemoryBlock. Besides the base's gotoSource handling, it
 * keeps a chain that holds exactly that block at index 0, updated on each call. Slots are read
 * through a MemoryBlockAccessor sized by the base's slot size.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.MemoryBlockAccessor;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

import java.util.function.Supplier;

public final class ConventionalMemoryBlockSorter extends BaseConventionalSorter<MemoryBlock> {
    private final MemoryBlockChain mSingleBlockChain;

    public ConventionalMemoryBlockSorter(Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                         MemoryContext theMemoryContext,
                                         MemoryBlockChainFactory theMemoryBlockChainFactory) {
        // The base constructor takes the context first, so the first two arguments are swapped
        // here.
        super(theMemoryContext, theDataMemoryBlockChainHolder, theMemoryBlockChainFactory);
        mSingleBlockChain = theMemoryBlockChainFactory.createMemoryBlockChain();
    }

    @Override
    public BaseQuickSorter gotoSource(MemoryBlock theMemorySource,
                                                  OperationTracker theOperationTracker) {
        super.gotoSource(theMemorySource, theOperationTracker);

        // The first call adds the block, and every later call overwrites index 0, so the chain
        // never holds more than one block.
        if (mSingleBlockChain.size() == 0) {
            mSingleBlockChain.add(theMemorySource);
        } else {
            mSingleBlockChain.setMemoryBlock(0, theMemorySource);
        }
        // Returns this, not the base's result, so calls can be chained on this sorter.
        return this;
    }

    @Override
    protected SourceAccessor<MemoryBlock> createAccessor() {
        return new MemoryBlockAccessor(slotSize());
    }
}
