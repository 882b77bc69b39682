package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;

/**
 * <p>
 * A pool of off-heap memory from which allocations are made and tracked.
 * Memory allocated from a pool should be returned using {@link #free(long)}
 * as soon as it is no longer needed.
 * </p>
 * <p>
 * New pools can be sliced from an existing pool, each taking a bounded share
 * of the capacity of its parent.  This allows individual components within your
 * application to request off-heap memory from a pool without explicitly tracking
 * how much the others are using.  If anything tries to use more memory than was
 * allotted to it an exception will be thrown.
 * </p>
 */
public interface MemoryPool extends Disposable {

	/**
	 * Allocate from the given memory pool.
	 * <p/>
	 * The behavior depends on the allocator being used.
	 *
	 * @param theSize the size to allocate.
	 * @return the address of the allocated memory.
	 */
	long malloc(long theSize);

	/**
	 * Allocate from the given memory pool and fill the allocated memory with 0 bytes.
	 *
	 * @param theSize the size to allocate.
	 * @return the address of the allocated memory.
	 */
	long calloc(long theSize);

	/**
	 * The size of this Allocator
	 *
	 * @return the total size of this pool
	 */
	long size();

	/**
	 * Return the memory at the given address to the pool when you are done with it.
	 *
	 * @param address the address to free
	 * @return <code>true</code> if the memory being returned was tracked by the allocator
	 * or a sub allocator.
	 */
	boolean free(long address);

	/**
	 * Does this allocator have the capacity to accept the given size.
	 *
	 * @param size the size of the requested allocation
	 * @return true if and only if this allocator can serve the requested size.
	 */
	boolean canAllocate(long size);

	/**
	 * Is there any room left in this allocator
	 *
	 * @return true if and only if this allocator is no longer able to allocate.
	 */
	boolean isEmpty();

	/**
	 * The amount of memory left
	 *
	 * @return the amount of memory still available in this pool
	 */
	long memLeft();

	/**
	 * Slice off a new allocator with the given capacity from this allocator.
	 *
	 * @param size the size to slice off
	 * @return a new allocator with the desired capacity.
	 * @throws com.selrobex.common.memory.NotEnoughMemoryException
	 *          if this allocator does not have the capacity to
	 *          allocate this order.
	 */
	MemoryPool slice(long size);

	/**
	 * Release this pool and all of its allocations.
	 * This will disable the current and any sub-allocators.
	 */
	@Override
	void dispose();
}
