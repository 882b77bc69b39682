/*
 * Sortable tape whose data lives in its own memory blocks, so element counts and spill state are
 * read from the tape area's chain rather than from a separate supplier. checkIndex is narrowed to
 * clear only the memory index flag, leaving any spilled disk index in place.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.sort.sorters.quick.BaseQuickSorter;

/**
 * <p>
 * Sortable memory tape built to handle any long types.
 * </p>
 *
 * @param <Q> quicksorter type used.
 */
public abstract class BaseMultipleLongSortableMemoryTape<Q extends BaseQuickSorter<MemoryBlockChainByteReaderWriter>> extends BaseSortableMemoryTape<Q, MemoryBlocksDataArea> {

    protected BaseMultipleLongSortableMemoryTape(final MemoryBlocksDataArea theDataArea, final MemoryContext theMemoryContext,
                                                 final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                 final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theDataArea, theMemoryContext, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory);
    }

    @Override
    public void checkIndex() {
        if (mBarrier) {
            if (isMemoryIndexBuilt()) {
                disposeMemoryIndex();
            }
        }
    }

    @Override
    public boolean isIndexBuilt() {
        if (mBarrier) {
            // A tape with no elements reports no index; otherwise any spilled bytes make the disk
            // index the only one that counts.
            if (mTapeArea.get().getTotalElementsCount() == 0) {
                return false;
            }
        }
        if (mTapeArea.get().getTotalSpilledBytes() > 0) {
            return isDiskIndexBuilt();
        }
        return isMemoryIndexBuilt();
    }

    @Override
    protected long getMemoryElementsCount() {
        // Only elements still in memory are counted, so spilled data is not part of the together
        // sort.
        return mTapeArea.get().getMemoryElementsCount();
    }
}
