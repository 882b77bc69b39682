package com.selrobex.memory.structure.impl.tape.addressing.sort;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.tape.MemoryTape;

/**
 * <p>
 * Memory tape which builds an internal sorted index, suitable when operations like indexing and scaning are performed.
 * </p>
 *
 */
public interface MemorySortableTape<D extends DataArea> extends MemoryTape {

    /**
     * Return TRUE if tape is empty, or FALSE otherwise.
     * @return TRUE if tape is empty, or FALSE otherwise.
     */
    boolean isEmpty();

    /**
     * Return tape's data area.
     * @return data area of the tape.
     */
    D getTapeArea();

    /**
     * Check the index and dispose it if it is built.
     */
    void checkIndex();

    /**
     * Set memory built index byte.
     */
    void setMemoryIndexByte();

    /**
     * Dispose disk index.
     */
    void disposeDiskIndex();

    /**
     * Dispose memory index.
     */
    void disposeMemoryIndex();

    /**
     * Build memory sorted index.
     * @param theOperationTracker operation tracker which is notified for every step
     */
    void buildMemorySortedIndex(final OperationTracker theOperationTracker);

    /**
     * Sort memory blocks with data together.
     * @param theOperationTracker operation tracker which is notified with each memory element
     *                            sorted so far.
     */
    void sortMemoryBlocksDataTogether(final OperationTracker theOperationTracker);

    /**
     * Return TRUE if index is built, or FALSE otherwise.
     * @return TRUE if index is built, or FALSE otherwise.
     */
    boolean isIndexBuilt();

    /**
     * Return TRUE if disk index is built, or FALSE otherwise.
     * @return TRUE if disk index is built, or FALSE otherwise.
     */
    boolean isDiskIndexBuilt();

    /**
     * Return TRUE if memory index is built, or FALSE otherwise.
     * @return TRUE if memory index is built, or FALSE otherwise.
     */
    boolean isMemoryIndexBuilt();

    /**
     * Unset memory index byte in the given memory block header.
     * @param theMemoryBlock memory block
     */
    void unsetMemoryIndexByte(final MemoryBlock theMemoryBlock);

    /**
     * Mark disk index built.
     */
    void markDiskIndexBuilt();

}
