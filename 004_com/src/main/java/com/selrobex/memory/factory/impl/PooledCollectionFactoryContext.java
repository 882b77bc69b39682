/*
 * Builds and holds one factory for each of thirteen collection kinds, where every factory is a
 * pooled wrapper around a default factory of the same kind. The base class constructor is given
 * the spilling buffer size, memory context, memory type usage strategy and operation tracker, and
 * each private create method reads the inherited fields plus mPoolSize to build first the default
 * factory and then the wrapper around it. The constructor calls each create method once, the
 * accessors hand out those same instances for the life of the context, and dispose passes dispose
 * on to every wrapper. The pool size has to be stored before any create method runs, because each
 * one reads it.
 */
package com.selrobex.memory.factory.impl;

import com.selrobex.memory.factory.AggregatorFactory;
import com.selrobex.memory.factory.ArrayFactory;
import com.selrobex.memory.factory.DoubleLongSortableArrayFactory;
import com.selrobex.memory.factory.HashSetFactory;
import com.selrobex.memory.factory.HashTableFactory;
import com.selrobex.memory.factory.LongDequeueFactory;
import com.selrobex.memory.factory.LongHashSetFactory;
import com.selrobex.memory.factory.LongOptimizedSortableArrayFactory;
import com.selrobex.memory.factory.LongQueueFactory;
import com.selrobex.memory.factory.LongSortableArrayFactory;
import com.selrobex.memory.factory.QuadLongSortableArrayFactory;
import com.selrobex.memory.factory.SortableArrayFactory;
import com.selrobex.memory.factory.TripleLongSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledAggregatorFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledArrayFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledDoubleLongSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledHashSetFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledHashTableFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledLongDequeueFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledLongHashSetFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledLongOptimizedSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledLongQueueFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledLongSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledQuadLongSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.pooled.PooledTripleLongSortableArrayFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.aggregator.DefaultAggregatorFactory;
import com.selrobex.memory.structure.impl.array.DefaultArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultDoubleLongSortableArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultLongOptimizedSortableArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultLongSortableArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultQuadLongSortableArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultSortableArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultTripleLongSortableArrayFactory;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashSetFactory;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashTableFactory;
import com.selrobex.memory.structure.impl.hashtable.DefaultLongHashSetFactory;
import com.selrobex.memory.structure.impl.queue.DefaultLongDequeueFactory;
import com.selrobex.memory.structure.impl.queue.DefaultLongQueueFactory;

/**
 * Final, so no subclass can change the construction order or add factories that the constructor
 * and dispose would not know about; the overridden methods supply the accessors and dispose
 * declared above this class.
 */
public final class PooledCollectionFactoryContext extends BaseCollectionFactoryContext {

	/**
	 * Handed unchanged to every pooled wrapper, with no range check here, so zero or a negative
	 * value reaches the wrappers as given. For example, thePoolSize 8 gives 8 to each of the 13
	 * wrappers; the value is not split among them.
	 */
	private final int mPoolSize;

	/**
	 * Each factory field holds the pooled wrapper built in the constructor, typed by its
	 * interface, so callers never see the pooled or default class behind it.
	 */
	private final ArrayFactory mArrayFactory;

	private final HashSetFactory mHashSetFactory;

	private final HashTableFactory mHashTableFactory;

	private final LongQueueFactory mLongQueueFactory;

	private final LongDequeueFactory mLongDequeueFactory;

	private final AggregatorFactory mAggregatorFactory;

	private final LongHashSetFactory mLongHashSetFactory;

	/**
	 * The sortable array factories are built independently of each other: declaration order,
	 * construction order and disposal order all differ, and no create method reads another factory
	 * field, so reordering them changes nothing.
	 */
	private final SortableArrayFactory mSortableArrayFactory;
	private final LongSortableArrayFactory mLongSortableArrayFactory;
	private final QuadLongSortableArrayFactory mQuadLongSortableArrayFactory;
	private final DoubleLongSortableArrayFactory mDoubleLongSortableArrayFactory;
	private final TripleLongSortableArrayFactory mTripleLongSortableArrayFactory;
	private final LongOptimizedSortableArrayFactory mLongOptimizedSortableArrayFactory;

	public PooledCollectionFactoryContext(final int spillingBufferSize,
	                                      final MemoryContext theMemoryContext,
	                                      final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
	                                      final int thePoolSize,
	                                      final OperationTracker theOperationTracker) {
		// Must run first by language rule, and the create methods read the inherited fields
		// mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy and mOperationTracker
		// rather than these parameters, so they depend on the base constructor having run.
		super(spillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);

		// Must stay before the create calls: a create method reading the blank final mPoolSize
		// before this assignment would see 0, and every wrapper would be given a pool size of 0.
		mPoolSize = thePoolSize;
		// Each create call builds a separate wrapper and default factory, so the order of these
		// thirteen calls only sets construction order; an exception from any of them ends
		// construction and no context is returned.
		mArrayFactory = createArrayFactory();
		mHashSetFactory = createHashSetFactory();
		mHashTableFactory = createHashTableFactory();
		mAggregatorFactory = createAggregatorFactory();
		mLongHashSetFactory = createLongHashSetFactory();

		mSortableArrayFactory = createSortableArrayFactory();
		mLongOptimizedSortableArrayFactory = createLongOptimizedSortableArrayFactory();
		mLongSortableArrayFactory = createLongSortableArrayFactory();
		mDoubleLongSortableArrayFactory = createDoubleLongSortableArrayFactory();
		mTripleLongSortableArrayFactory = createTripleLongSortableArrayFactory();
		mQuadLongSortableArrayFactory = createQuadLongSortableArrayFactory();
		mLongQueueFactory = createLongQueueFactory();
		mLongDequeueFactory = createLongDequeueFactory();
	}

	/**
	 * The default factory gets the same three settings and the tracker but not the pool size; only
	 * the wrapper receives mPoolSize. This context keeps no reference to the default factory, so
	 * it is reached only through the wrapper.
	 */
	private LongDequeueFactory createLongDequeueFactory() {
		return new PooledLongDequeueFactory(mSpillingBufferSize,
		                                    mMemoryContext,
		                                    mMemoryTypeUsageStrategy,
		                                    new DefaultLongDequeueFactory(
				                                    mSpillingBufferSize,
				                                    mMemoryContext,
				                                    mMemoryTypeUsageStrategy,
				                                    mOperationTracker),
		                                    mPoolSize,
		                                    mOperationTracker);
	}

	/**
	 * Makes a fresh DefaultLongQueueFactory on every call; since the constructor calls this once,
	 * the context ends up with exactly one queue wrapper and one inner queue factory.
	 */
	private LongQueueFactory createLongQueueFactory() {
		return new PooledLongQueueFactory(mSpillingBufferSize,
		                                  mMemoryContext,
		                                  mMemoryTypeUsageStrategy,
		                                  new DefaultLongQueueFactory(
				                                  mSpillingBufferSize,
				                                  mMemoryContext,
				                                  mMemoryTypeUsageStrategy,
				                                  mOperationTracker),
		                                  mPoolSize,
		                                  mOperationTracker);
	}

	/**
	 * The wrapper and the default factory inside it receive the same mOperationTracker instance,
	 * so both hold the one tracker that was given to the constructor.
	 */
	private QuadLongSortableArrayFactory createQuadLongSortableArrayFactory() {
		return new PooledQuadLongSortableArrayFactory(mSpillingBufferSize,
		                                              mMemoryContext,
		                                              mMemoryTypeUsageStrategy,
		                                              new DefaultQuadLongSortableArrayFactory(
				                                              mSpillingBufferSize,
				                                              mMemoryContext,
				                                              mMemoryTypeUsageStrategy,
				                                              mOperationTracker),
		                                              mPoolSize,
		                                              mOperationTracker);
	}

	/**
	 * Argument order differs between the two constructors: the wrapper takes the inner factory
	 * fourth and the pool size fifth, ahead of the tracker, while the default factory takes the
	 * tracker fourth.
	 */
	private TripleLongSortableArrayFactory createTripleLongSortableArrayFactory() {
		return new PooledTripleLongSortableArrayFactory(mSpillingBufferSize,
		                                                mMemoryContext,
		                                                mMemoryTypeUsageStrategy,
		                                                new DefaultTripleLongSortableArrayFactory(
				                                                mSpillingBufferSize,
				                                                mMemoryContext,
				                                                mMemoryTypeUsageStrategy,
				                                                mOperationTracker),
		                                                mPoolSize,
		                                                mOperationTracker);
	}

	/**
	 * Returns a new pair of factories on each call; calling it anywhere other than the constructor
	 * would create a pair that no field holds and that dispose never reaches.
	 */
	private DoubleLongSortableArrayFactory createDoubleLongSortableArrayFactory() {
		return new PooledDoubleLongSortableArrayFactory(mSpillingBufferSize,
		                                                mMemoryContext,
		                                                mMemoryTypeUsageStrategy,
		                                                new DefaultDoubleLongSortableArrayFactory(
				                                                mSpillingBufferSize,
				                                                mMemoryContext,
				                                                mMemoryTypeUsageStrategy,
				                                                mOperationTracker),
		                                                mPoolSize,
		                                                mOperationTracker);
	}

	/**
	 * Reads the inherited mSpillingBufferSize, not a constructor parameter, so its value depends
	 * on the base constructor having run before this method is called.
	 */
	private LongSortableArrayFactory createLongSortableArrayFactory() {
		return new PooledLongSortableArrayFactory(mSpillingBufferSize,
		                                          mMemoryContext,
		                                          mMemoryTypeUsageStrategy,
		                                          new DefaultLongSortableArrayFactory(
				                                          mSpillingBufferSize,
				                                          mMemoryContext,
				                                          mMemoryTypeUsageStrategy,
				                                          mOperationTracker),
		                                          mPoolSize,
		                                          mOperationTracker);
	}

	/**
	 * Follows the same wrap-a-default pattern as every other create method here, so a change to
	 * one of the shared arguments has to be repeated in all thirteen.
	 */
	private AggregatorFactory createAggregatorFactory() {
		return new PooledAggregatorFactory(mSpillingBufferSize,
		                                   mMemoryContext,
		                                   mMemoryTypeUsageStrategy,
		                                   new DefaultAggregatorFactory(
				                                   mSpillingBufferSize,
				                                   mMemoryContext,
				                                   mMemoryTypeUsageStrategy,
				                                   mOperationTracker),
		                                   mPoolSize,
		                                   mOperationTracker);
	}

	/**
	 * The hash set pair is separate from the long hash set and hash table pairs; no default or
	 * pooled factory is shared between kinds.
	 */
	private HashSetFactory createHashSetFactory() {
		return new PooledHashSetFactory(mSpillingBufferSize,
		                                mMemoryContext,
		                                mMemoryTypeUsageStrategy,
		                                new DefaultHashSetFactory(
				                                mSpillingBufferSize,
				                                mMemoryContext,
				                                mMemoryTypeUsageStrategy,
				                                mOperationTracker),
		                                mPoolSize,
		                                mOperationTracker);
	}

	private LongHashSetFactory createLongHashSetFactory() {
		return new PooledLongHashSetFactory(mSpillingBufferSize,
		                                    mMemoryContext,
		                                    mMemoryTypeUsageStrategy,
		                                    new DefaultLongHashSetFactory(
				                                    mSpillingBufferSize,
				                                    mMemoryContext,
				                                    mMemoryTypeUsageStrategy,
				                                    mOperationTracker),
		                                    mPoolSize,
		                                    mOperationTracker);
	}

	/**
	 * Each of the 13 wrappers gets its own inner default factory, so disposing or changing one
	 * kind does not touch the others through a shared object.
	 */
	private HashTableFactory createHashTableFactory() {
		return new PooledHashTableFactory(mSpillingBufferSize,
		                                  mMemoryContext,
		                                  mMemoryTypeUsageStrategy,
		                                  new DefaultHashTableFactory(
				                                  mSpillingBufferSize,
				                                  mMemoryContext,
				                                  mMemoryTypeUsageStrategy,
				                                  mOperationTracker),
		                                  mPoolSize,
		                                  mOperationTracker);
	}

	/**
	 * Built second in the constructor, right after the plain sortable array factory, though
	 * neither depends on the other.
	 */
	private LongOptimizedSortableArrayFactory createLongOptimizedSortableArrayFactory() {
		return new PooledLongOptimizedSortableArrayFactory(mSpillingBufferSize,
		                                                   mMemoryContext,
		                                                   mMemoryTypeUsageStrategy,
		                                                   new DefaultLongOptimizedSortableArrayFactory(
				                                                   mSpillingBufferSize,
				                                                   mMemoryContext,
				                                                   mMemoryTypeUsageStrategy,
				                                                   mOperationTracker),
		                                                   mPoolSize,
		                                                   mOperationTracker);
	}

	private SortableArrayFactory createSortableArrayFactory() {
		return new PooledSortableArrayFactory(mSpillingBufferSize,
		                                      mMemoryContext,
		                                      mMemoryTypeUsageStrategy,
		                                      new DefaultSortableArrayFactory(
				                                      mSpillingBufferSize,
				                                      mMemoryContext,
				                                      mMemoryTypeUsageStrategy,
				                                      mOperationTracker),
		                                      mPoolSize,
		                                      mOperationTracker
		);
	}

	/**
	 * Built first in the constructor; like the others it uses only inherited fields and mPoolSize,
	 * not any factory built before it.
	 */
	private ArrayFactory createArrayFactory() {
		return new PooledArrayFactory(mSpillingBufferSize,
		                              mMemoryContext,
		                              mMemoryTypeUsageStrategy,
		                              new DefaultArrayFactory(
				                              mSpillingBufferSize,
				                              mMemoryContext,
				                              mMemoryTypeUsageStrategy,
				                              mOperationTracker
		                              ),
		                              mPoolSize,
		                              mOperationTracker
		);
	}

	/**
	 * Every accessor returns the field set once in the constructor, so repeated calls and
	 * different callers receive the same wrapper instance, and it is never null once construction
	 * has finished.
	 */
	@Override
	public ArrayFactory arrayFactory() {
		return mArrayFactory;
	}

	@Override
	public SortableArrayFactory sortableArrayFactory() {
		return mSortableArrayFactory;
	}

	@Override
	public LongSortableArrayFactory longSortableArrayFactory() {
		return mLongSortableArrayFactory;
	}

	@Override
	public DoubleLongSortableArrayFactory doubleLongSortableArrayFactory() {
		return mDoubleLongSortableArrayFactory;
	}

	@Override
	public TripleLongSortableArrayFactory tripleLongSortableArrayFactory() {
		return mTripleLongSortableArrayFactory;
	}

	@Override
	public QuadLongSortableArrayFactory quadLongSortableArrayFactory() {
		return mQuadLongSortableArrayFactory;
	}

	@Override
	public LongOptimizedSortableArrayFactory longOptimizedSortableArrayFactory() {
		return mLongOptimizedSortableArrayFactory;
	}

	/**
	 * The hash table, hash set and long hash set accessors return three distinct wrappers, one per
	 * kind.
	 */
	@Override
	public HashTableFactory hashTableFactory() {
		return mHashTableFactory;
	}

	@Override
	public HashSetFactory hashSetFactory() {
		return mHashSetFactory;
	}

	@Override
	public LongHashSetFactory longHashSetFactory() {
		return mLongHashSetFactory;
	}

	@Override
	public AggregatorFactory aggregatorFactory() {
		return mAggregatorFactory;
	}

	/**
	 * Dispose does not clear the field, so this accessor still returns the same instance after
	 * dispose has run.
	 */
	@Override
	public LongQueueFactory longQueueFactory() {
		return mLongQueueFactory;
	}

	@Override
	public LongDequeueFactory longDequeueFactory() {
		return mLongDequeueFactory;
	}

	/**
	 * Calls dispose on each of the 13 wrappers in a fixed order that differs from construction
	 * order; the default factories are reached only through their wrappers. An exception from any
	 * call ends the method and skips the calls after it.
	 */
	@Override
	public void dispose() {
		mArrayFactory.dispose();
		mHashSetFactory.dispose();
		mHashTableFactory.dispose();
		mLongQueueFactory.dispose();
		mLongDequeueFactory.dispose();
		mAggregatorFactory.dispose();
		mLongHashSetFactory.dispose();
		mSortableArrayFactory.dispose();
		mLongSortableArrayFactory.dispose();
		mQuadLongSortableArrayFactory.dispose();
		mDoubleLongSortableArrayFactory.dispose();
		mTripleLongSortableArrayFactory.dispose();
		// Last call; a new factory field needs its dispose call added here as well as its create
		// call in the constructor.
		mLongOptimizedSortableArrayFactory.dispose();
	}
}
