package com.selrobex.common.memory;

import com.selrobex.common.base.Closeable;

/**
 * A HeapPool is an interface which models a pool of process addressable memory
 * against which allocations are tracked.
 *
 */
public interface HeapPool extends Closeable{

    /**
     * Returns the size of this pool
     * @return the size of this pool
     */
    public long size();
    
    /**
     * Tries to allocate the length's worth of memory within the pool and
     * returns true if it is successful, useful for determining if a particular operation
     * can complete atomically
     * @param length the number of bytes to allocate
     * @return true if the allocation is successful, otherwise false
     */
    public boolean allocate(long length);

    /**
     * Explicitly frees memory from the pool, deallocating it.  Will not allow freeing of
     * more data than has actually been allocated.
     * @param length the number of bytes to free
     */
    public void free(long length);

    /**
     * Returns the total memory allocated from this pool
     * @return total memory allocated 
     */
    public long memAllocated();

    /**
     * Returns the current free space left in the pool, note that can change if allocations
     * are made elsewhere.
     * @return the number of bytes remaining in the pool
     */
	long memLeft();
}
