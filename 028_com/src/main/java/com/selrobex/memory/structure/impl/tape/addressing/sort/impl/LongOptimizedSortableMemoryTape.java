/*
 * Specializes the conventional sortable tape for long keys with 16-byte slots. It owns two sorters
 * built over the same memory context, data chain supplier and chain factory. One sorts single
 * memory blocks, and the other works through byte reader-writers and is returned as the
 * together-sorter. Sort order and comparator are always forwarded to both, so the two stay in
 * step.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.LongOptimizedSortableTape;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.quick.LongOptimizedByteAccessorSorter;
import com.selrobex.memory.structure.sort.sorters.quick.LongOptimizedMemoryBlockSorter;

import java.util.function.Supplier;

/**
 * The concrete implementation of a {@code long} optimized {@link LongOptimizedSortableTape}.
 */
public final class LongOptimizedSortableMemoryTape
    extends BaseConventionalSortableMemoryTape<LongOptimizedMemoryBlockSorter, LongOptimizedByteAccessorSorter, LongComparator>
    implements LongOptimizedSortableTape {

    private final LongOptimizedMemoryBlockSorter mQuickSorter;
    private final LongOptimizedByteAccessorSorter mIndexQuickSorter;

    public LongOptimizedSortableMemoryTape(MemoryBlockAddressArea theAddressArea, MemoryContext theMemoryContext,
                                           MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                           MemoryBlockChainFactory theMemoryBlockChainFactory,
                                           Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        // The base constructor runs first because both sorter factories below read mMemoryContext,
        // mMemoryBlockChainFactory and mDataMemoryBlockChainSupplier, which belong to the base
        // classes.
        super(theAddressArea, theMemoryContext,
              theMemoryTypeUsageStrategy,
              theMemoryBlockChainFactory,
              theDataMemoryBlockChainSupplier);
        mQuickSorter = createQuickSorter(theDataMemoryBlockChainSupplier);
        mIndexQuickSorter = createIndexQuickSorter();
    }

    @Override
    protected LongOptimizedMemoryBlockSorter getQuickSorter() {
        return mQuickSorter;
    }

    @Override
    protected LongOptimizedByteAccessorSorter getTogetherQuickSorter() {
        return mIndexQuickSorter;
    }

    @Override
    protected int slotSizeBitPosition() {
        // Bit position 4 makes each slot 16 bytes, so a 64-byte block holds 4 slots in the base
        // class's slot arithmetic.
        return 4;
    }

    @Override
    public void initSorter(SortOrder theDirection, LongComparator theLongComparator) {
        // Both sorters get the same direction and comparator, so per-block and combined sorts
        // order entries the same way.
        mQuickSorter.initSorter(theDirection, theLongComparator);
        mIndexQuickSorter.initSorter(theDirection, theLongComparator);
    }

    private LongOptimizedMemoryBlockSorter createQuickSorter(
        Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        // The supplier comes straight from the constructor argument and is the same one stored in
        // mDataMemoryBlockChainSupplier.
        return new LongOptimizedMemoryBlockSorter(mMemoryContext, theDataMemoryBlockChainSupplier,
                                                  mMemoryBlockChainFactory);
    }

    private LongOptimizedByteAccessorSorter createIndexQuickSorter() {
        return new LongOptimizedByteAccessorSorter(mMemoryContext, mDataMemoryBlockChainSupplier,
                                                   mMemoryBlockChainFactory);
    }

    @Override
    public void initComparator(LongComparator theLongComparator) {
        // Swaps the comparator in both sorters without passing a direction.
        mQuickSorter.initComparator(theLongComparator);
        mIndexQuickSorter.initComparator(theLongComparator);
    }
}
