package com.selrobex.common.memory;

import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongLongCursor;
import com.selrobex.common.hppc.CarrotUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Methods for creating initial memory pools.
 * </p>
 */
public final class MemoryPools {

	/**
	 * Log
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MemoryPools.class);

	/**
	 * Validate if the attempted allocation is allowed from a pool.
	 */
	private interface AllocationPolicy {
		/**
		 * theAllocation is the bytes requested, theMemLeft the bytes still free and theSize the
		 * pool's total capacity.
		 */
		boolean canAllocate(long theAllocation, long theMemLeft, final long theSize);
	}

	/**
	 * A allocation policy which enforces the maximum amount of memory allocated
	 */
	private enum DefaultAllocationPolicy implements AllocationPolicy {

		Instance;

		@Override
		public boolean canAllocate(final long theAllocation, final long theMemLeft, final long theSize) {
			// An exact fit is allowed: 100 bytes left permits a request of 100.
			return theAllocation <= theMemLeft;
		}
	}

	/**
	 * A allocation policy which still allows allocations, even when we do not have enough memory left.
	 */
	private enum AlwaysAllocate implements AllocationPolicy {

		Instance;

		@Override
		public boolean canAllocate(final long theAllocation, final long theMemLeft, final long theSize) {
			// Used by unbounded pools; the budget can still run down, and memLeft reports at least
			// 0.
			return true;
		}
	}

	/**
	 * A allocation policy which never allows allocations.
	 */
	private enum NeverAllocate implements AllocationPolicy {

		Instance;

		@Override
		public boolean canAllocate(final long theAllocation, final long theMemLeft, final long theSize) {
			return false;
		}
	}

	/**
	 * A allocator which only allows allocations that will keep the usage under
	 * a specific maximum percent.
	 */
	private static final class RatioAllocationPolicy implements AllocationPolicy {
		private final double mMaxPercentUnused;

		private RatioAllocationPolicy(final double theMaxPercentUnused) {
			this.mMaxPercentUnused = theMaxPercentUnused;
		}

		@Override
		public boolean canAllocate(final long theAllocation, final long theMemLeft, final long theSize) {
			if (theAllocation > theMemLeft) {
				return false;
			}//if

			// Example: size 1000, 400 left, request 100 gives (400 - 100) / 1000 = 0.3. The test
			// is strict, so landing exactly on the limit is refused.
			double aPercentLeft = (double) (theMemLeft - theAllocation) / theSize;

			return aPercentLeft > mMaxPercentUnused;
		}
	}

	/**
	 * The empty pool, which cannot allocate anything.
	 */
	private static final EmptyMemoryPool EMPTY_POOL = new EmptyMemoryPool();

	/**
	 * The SYSTEM space pool which is only bounded by the amount of system space available
	 */
	private static final SystemPool SYSTEM_POOL = new SystemPool(PlatformDependent0.maxDirectMemory(),
	                                                             DefaultAllocationPolicy.Instance);

	/**
	 * Create a bounded pool with the given size, sliced from the system pool.
	 *
	 * @param theSize the expected size of the pool
	 * @return a new pool of the given size
	 */
	public static MemoryPool bounded(final long theSize) {
		// Throws NotEnoughMemoryException when the system pool cannot cover theSize; the slice's
		// capacity is charged to the system pool at once.
		return SYSTEM_POOL.slice(theSize);
	}//bounded

	/**
	 * An MemoryPool with no size limit that returns any requested allocation
	 * </br></br>
	 * Notice that if your application uses more memory than the underlying OS
	 * has available, allocations will fail.  This is intended to be used
	 * within tests.
	 *
	 * @return an unbounded pool
	 */
	@VisibleForTesting
	static MemoryPool unbounded() {
		return new MemoryPoolImpl(Long.MAX_VALUE, AlwaysAllocate.Instance);
	}//unbounded

	/**
	 * A memory pool backed by the direct memory provided by the platform.
	 *
	 * @return the system pool
	 */
	public static MemoryPool system() {
		return SYSTEM_POOL;
	}//system

	/**
	 * Create an allocator which uses the system pool as a backing instance.  This is
	 * similar to {@link #system()} except that a new child pool is returned.
	 * <p/>
	 * This allows two packages to each have their own MemoryPool but
	 * both be backed by the system allocator.
	 *
	 * @return a new child of the system pool
	 */
	public static MemoryPool systemChild() {
		// The child names the system pool as its parent but is never added to its child set, so
		// disposing the system pool does not dispose it.
		return new SystemChild();
	}

	/**
	 * An empty memory pool.  The same instance is always returned.
	 *
	 * @return the empty pool
	 */
	public static MemoryPool empty() {
		return EMPTY_POOL;
	}

	/**
	 * <p>
	 * An allocator which tracks the memory it hands out.
	 * This is private to force all usages to be through this pools
	 * slice method so that the {@link #mMemLeft} field is appropriately
	 * updated and tracked.
	 * </p>
	 */
	private static class MemoryPoolImpl implements MemoryPool {

		private static final boolean DEBUG = false;
		private static final LongObjectMap<Throwable> ALLOCATORS = CarrotUtil.newLongObjectMap();
		/**
		 * The total amount of memory that can be allocated.
		 */
		protected final long mSize;
		/**
		 * The amount of memory left for allocations
		 * Start the mMemLeft to the size,
		 * and always decrement when handing out allocations.
		 * and/or when a sub allocator is created.
		 */
		protected long mMemLeft;
		/**
		 * The addresses that this memory pool is responsible for, with their allocation sizes.
		 */
		protected final LongLongMap mAllocations = new LongLongHashMap(64, 0.85F);
		/**
		 * The list of sub pools created from this one.
		 */
		protected final Collection<MemoryPool> mChildPools = Sets.newHashSet();
		/**
		 * The parent pool for a this pool
		 */
		protected final MemoryPoolImpl mParentPool;
		/**
		 * The creation policy for this pool
		 */
		protected final AllocationPolicy mAllocationPolicy;
		/**
		 * Is the pool disposed
		 */
		protected boolean mDisposed = false;
		/**
		 * Is the pool asking its sub pools and parent for an address it does not track
		 */
		protected boolean mFreeing = false;

		protected MemoryPoolImpl(final long theSize, final AllocationPolicy theAllocationPolicy) {
			this(null, theSize, theAllocationPolicy);
		}

		protected MemoryPoolImpl(final MemoryPoolImpl theParentPool, final long theSize, final AllocationPolicy theAllocationPolicy) {
			mSize = theSize;
			mMemLeft = mSize;
			mParentPool = theParentPool;
			mAllocationPolicy = theAllocationPolicy;
		}//MemoryPoolImpl

		/**
		 * Returns the child's full capacity to this budget. Must run before the child is marked
		 * disposed, because size() then reports 0.
		 */
		synchronized void notifyClosed(final MemoryPool theSubPool) {
			mMemLeft += theSubPool.size();
			mChildPools.remove(theSubPool);
		}

		@Override
		public final long size() {
			return mDisposed ? 0L : mSize;
		}

		@Override
		public final boolean isEmpty() {
			return mDisposed || mMemLeft <= 0L;
		}

		@Override
		public final synchronized boolean canAllocate(final long theSize) {
			// The mMemLeft check comes first, so a pool with nothing left never consults its
			// policy.
			return !mDisposed && mMemLeft > 0 && mAllocationPolicy.canAllocate(theSize, mMemLeft, mSize);
		}

		/**
		 * Release the memory at the given address from the tracked allocations of this
		 * pool and return it back to the system.
		 *
		 * @param theAddress the address to free
		 * @return true if the memory was freed.
		 */
		@Override
		public final synchronized boolean free(final long theAddress) {
			// Freeing into a disposed pool throws IllegalStateException.
			assertNotDisposed();

			if (theAddress == 0) {
				LOGGER.debug("An attempt was made to free an uninitialized address", new Exception());
				return false;
			}//if
			// The HPPC map returns 0 for a missing key, so 0 means "not tracked here"; a zero-byte
			// allocation would look the same.
			long aAllocationSize = mAllocations.remove(theAddress);
			if (aAllocationSize == 0) {
				// A pool already asking the others is not asked again, so a slice and its parent
				// do not ask each other in turn.
				if (mFreeing) {
					return false;
				}//if
				mFreeing = true;
				try {
					for (MemoryPool aPool : mChildPools) {
						if (aPool.free(theAddress)) {
							return true;
						}//if
					}//for

					boolean aFreed = mParentPool != null && mParentPool.free(theAddress);

					if (!aFreed) {
						LOGGER.warn("Could not free memory, it does not belong to any memory pool; potential memory leak");
					}

					return aFreed;
				}
				finally {
					mFreeing = false;
				}
			}

			// The budget is restored by the size recorded at malloc time, which is also passed to
			// Memory.free to keep the platform counter balanced.
			mMemLeft += aAllocationSize;
			Memory.free(theAddress, aAllocationSize);

			return true;
		}//free

		@Override
		public long memLeft() {
			return mDisposed ? 0 : Math.max(mMemLeft, 0);
		}//memLeft

		@Override
		public final synchronized long calloc(final long theSize) {
			// Runs inside this pool's lock; the reentrant malloc call keeps allocation and zeroing
			// atomic with respect to other pool calls.
			long aAddress = malloc(theSize);
			Memory.zero(aAddress, theSize);

			return aAddress;
		}

		private void assertCanAllocate(final long theSize) {
			Preconditions.checkState(!mDisposed, "Cannot allocate from a deallocated memory pool");

			// first check that we have any memory left, as this will enable
			// shortcutting out of the policy check
			if (mMemLeft <= 0 || !mAllocationPolicy.canAllocate(theSize, mMemLeft, mSize)) {
				throw new NotEnoughMemoryException(String.format("Unable to allocate %d bytes, not enough space in memory pool", theSize));
			}//if
		}//assertCanAllocate

		private void assertNotDisposed() {
			Preconditions.checkState(!mDisposed, "Cannot use a deallocated memory pool");
		}//assertNotDisposed

		/**
		 * Release all memory of this pool and its sub pools and mark it as disposed.
		 */
		@Override
		public void dispose() {

			// A second dispose does nothing.
			if (mDisposed) {
				return;
			}

			// clean runs before the flag is set, because notifyClosed reads size(), which reports
			// 0 once disposed.
			clean();
			mDisposed = true;
		}//dispose

		/**
		 * Clean the internal data structure of all addresses and free their associated memory.
		 * <p/>
		 * Any allocation still present is logged as a leak at debug level.
		 */
		protected synchronized void clean() {

			// release this memory back to the parent as this one will not be used anymore.
			if (mParentPool != null) {
				mParentPool.notifyClosed(this);
			}

			// clean up all sub pools too if they haven't been cleaned already
			for (MemoryPool aPool : Lists.newArrayList(mChildPools)) {
				aPool.dispose();
			}
			mChildPools.clear();

			LongLongCursor aCursor;
			long aAddress;
			long aAllocationSize;
			for (Iterator<LongLongCursor> aIter = mAllocations.iterator(); aIter.hasNext(); ) {
				aCursor = aIter.next();
				aAddress = aCursor.key;
				aAllocationSize = aCursor.value;

				Memory.free(aAddress, aAllocationSize);
				if (LOGGER.isDebugEnabled()) {
					long aSize = mAllocations.get(aAddress);
					LOGGER.debug(String.format("A leak of %s was detected.  DEBUG was not enabled, unable to print allocation stack trace.",
					                           com.selrobex.common.base.Memory.readable(aSize)));

				}

			}//for

			// The budget is reset to full capacity so SystemPool, which is only cleaned and never
			// disposed, stays usable.
			mMemLeft = mSize;

			mAllocations.clear();
		}//clean

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final synchronized long malloc(final long theSize) {
			// The policy check comes before native allocation, so a refused request takes no
			// memory.
			assertCanAllocate(theSize);

			final long aAddress = Memory.malloc(theSize);
			// The budget is charged only after Memory.malloc succeeds, so an OutOfMemoryError
			// leaves it unchanged.
			mMemLeft -= theSize;
			mAllocations.put(aAddress, theSize);

			return aAddress;
		}//malloc

		@Override
		public final synchronized MemoryPool slice(final long theSize) {
			assertNotDisposed();
			assertCanAllocate(theSize);

			// Slices always use the default policy, whatever policy this pool has.
			MemoryPoolImpl aPool = new MemoryPoolImpl(this, theSize, DefaultAllocationPolicy.Instance);
			// The slice's full capacity is charged up front, used or not, and comes back through
			// notifyClosed.
			mMemLeft -= theSize;
			mChildPools.add(aPool);

			return aPool;
		}//slice
	}//class MemoryPoolImpl


	/**
	 * The implementation of the system allocator
	 */
	private static final class SystemPool extends MemoryPoolImpl {
		protected SystemPool(final long theSize, final AllocationPolicy theAllocationPolicy) {
			super(theSize, theAllocationPolicy);
		}

		protected SystemPool(final MemoryPoolImpl theMemoryPool, final long theSize, final AllocationPolicy theAllocationPolicy) {
			super(theMemoryPool, theSize, theAllocationPolicy);
		}

		@Override
		public long memLeft() {
			// Read from the platform counters rather than mMemLeft, so all direct memory reserved
			// through them is counted.
			return PlatformDependent0.maxDirectMemory() - PlatformDependent0.Bits.reservedMemory();
		}

		@Override
		public void dispose() {
			// the system pool is only cleaned, never marked as disposed
			clean();
		}

		@Override
		public String toString() {
			final StringBuilder aBuilder = new StringBuilder();
			aBuilder.append("System Direct Memory\n");
			aBuilder.append(String.format("%s of %s allocated, %s left\n",
			                              com.selrobex.common.base.Memory.readable(size() - memLeft()),
			                              com.selrobex.common.base.Memory.readable(size()),
			                              com.selrobex.common.base.Memory.readable(memLeft())));
			aBuilder.append(String.format("%s active child pools", mChildPools.size()));
			return aBuilder.toString();
		}
	}

	/**
	 * An allocator which shares the system pool.
	 */
	private static final class SystemChild extends MemoryPoolImpl {
		protected SystemChild() {
			// Gets the whole system capacity and policy but keeps its own allocation table.
			super(SYSTEM_POOL, SYSTEM_POOL.size(), SYSTEM_POOL.mAllocationPolicy);
		}

		@Override
		public long memLeft() {
			return SYSTEM_POOL.memLeft();
		}
	}

	/**
	 * The empty allocator, which throws NotEnoughMemoryExceptions on any allocation
	 */
	private static final class EmptyMemoryPool implements MemoryPool {
		@Override
		public void dispose() {
			// no-op
		}

		@Override
		public long malloc(final long theSize) {
			throw new NotEnoughMemoryException("Cannot allocate from an empty pool");
		}

		@Override
		public long calloc(final long theSize) {
			throw new NotEnoughMemoryException("Cannot allocate from an empty pool");
		}

		@Override
		public boolean free(final long address) {
			return false;
		}

		@Override
		public boolean canAllocate(final long theSize) {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public long memLeft() {
			return 0L;
		}

		@Override
		public long size() {
			return 0L;
		}

		@Override
		public MemoryPool slice(final long theSize) {
			throw new NotEnoughMemoryException("Cannot allocate from an empty pool");
		}
	}

}//class MemoryPools
