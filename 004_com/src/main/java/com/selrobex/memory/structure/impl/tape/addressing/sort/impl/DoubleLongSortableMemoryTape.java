/*
 * Sortable tape whose together sort is done by a single DoubleLongQuickSorter. The sort direction
 * and the comparators are passed straight to that sorter, so they apply to the next
 * sortMemoryBlocksDataTogether run. This works because getTogetherQuickSorter returns the same
 * instance.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.DoubleLongSorterInitiator;
import com.selrobex.memory.structure.sort.sorters.quick.DoubleLongQuickSorter;

/**
 * <p>
 * An implementation of double long sortable memory tape.
 * </p>
 *
 */
public final class DoubleLongSortableMemoryTape extends BaseMultipleLongSortableMemoryTape<DoubleLongQuickSorter>
        implements DoubleLongSorterInitiator {

    private final DoubleLongQuickSorter mQuickSorter;

    public DoubleLongSortableMemoryTape(final MemoryBlocksDataArea theDataArea, final MemoryContext theMemoryContext,
                                         final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                         final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theDataArea, theMemoryContext, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory);
        // The sorter is built from the tape's memory context and kept for the tape's whole
        // lifetime.
        mQuickSorter = new DoubleLongQuickSorter(theMemoryContext);
    }

    @Override
    protected DoubleLongQuickSorter getTogetherQuickSorter() {
        return mQuickSorter;
    }

    @Override
    public void initSorter(final SortOrder theDirection, final DoubleLongSortOrder theComparator) {
        mQuickSorter.initSorter(theDirection, theComparator);
    }

    /**
     * Sets the second comparator on the same sorter; initComparator sets the first.
     */
    @Override
    public void initComparator2(final LongComparator theComparator) {
        mQuickSorter.initComparator2(theComparator);
    }

    @Override
    public void initComparator(final LongComparator theComparator) {
        mQuickSorter.initComparator(theComparator);
    }

    @Override
    public void dispose() {
        // The superclass dispose also reaches this sorter through getTogetherQuickSorter, since
        // both refer to the same instance.
        super.dispose();
        mQuickSorter.dispose();
    }
}
