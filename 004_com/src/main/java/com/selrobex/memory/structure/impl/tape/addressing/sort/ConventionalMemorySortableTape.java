package com.selrobex.memory.structure.impl.tape.addressing.sort;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.sort.sorters.SorterInitiator;

import java.util.function.Supplier;

/**
 * <p>
 * Conventional memory tape built on top of Slot based data layout, designed especially for long keys.
 * Long keys keep with it the index position from which they were extracted.
 * </p>
 *
 */
public interface ConventionalMemorySortableTape<Comparator> extends MemoryAddressingSortableTape<MemoryBlockAddressArea>, SorterInitiator<Comparator> {

    /**
     * Return TRUE if memory blocks is sorted by data separately in each memory block, or FALSE otherwise.
     * @return TRUE if memory blocks is sorted by data separately in each memory block, or FALSE otherwise.
     */
    boolean isMemorySortedSeparately();

    /**
     * Sort memory blocks separately.
     * @param theOperationTracker operation tracker to track the number of memory block data
     *                            sorted so far.
     */
    void sortMemoryBlocksDataSeparately(final OperationTracker theOperationTracker);

    /**
     * Check, invalidate or clean if needed.
     */
    void checkMemorySortedSeparatelyByte();

    /**
     * Set memory sorted separately.
     */
    void setMemorySortedSeparatelyByte();

    /**
     * Unset memory sorted separately byte.
     * @param theMemoryBlock memory block
     */
    void unsetMemorySortedSeparatelyByte(final MemoryBlock theMemoryBlock);
    
    /**
     * Return the data memory supplier.
     * @return the data memory supplier.
     */
    Supplier<MemoryBlockChain> getDataMemoryBlockChainSupplier();

}
