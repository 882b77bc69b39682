/*
 * Builds LongHashSetImpl instances from the spilling buffer size, memory context, memory-type
 * strategy and operation tracker stored by the base factory. The shorter constructor uses
 * OperationTracker.DEFAULT as the tracker. Each create call passes the origin factory through,
 * together with either the caller's key-count estimate or Utilities.DUMMY_INDEX. LongHashSetImpl
 * feeds that value into HashTableUtil.calculatePartitionCount to size its partitions.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.LongHashSetFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongHashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.Utilities;

public final class DefaultLongHashSetFactory extends BaseCollectionFactory<LongHashSet> implements LongHashSetFactory {

  public DefaultLongHashSetFactory(int theSpillingBufferSize,

                                   MemoryContext theMemoryContext,
                                   MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
  }

  public DefaultLongHashSetFactory(int theSpillingBufferSize,

                                   MemoryContext theMemoryContext,
                                   MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                   OperationTracker theOperationTracker) {
    super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
  }

  @Override
  public LongHashSet create(CollectionFactory<LongHashSet> theOriginFactory) {
    // Uses the package-private LongHashSetImpl constructor, the only one of its constructors that
    // accepts an origin factory.
    return new LongHashSetImpl(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, theOriginFactory, Utilities.DUMMY_INDEX, mOperationTracker);
  }

  @Override
  public LongHashSet create(CollectionFactory<LongHashSet> theOriginFactory, int theEstimatedKeysCount) {
    // The caller's estimate takes the place of Utilities.DUMMY_INDEX.
    return new LongHashSetImpl(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, theOriginFactory, theEstimatedKeysCount, mOperationTracker);
  }
}
