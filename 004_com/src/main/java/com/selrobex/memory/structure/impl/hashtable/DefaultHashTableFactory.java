/*
 * Builds DefaultHashTable instances that share the spilling buffer size, memory context,
 * memory-type strategy and operation tracker held by the base factory, plus one optional key
 * comparator. The four constructors all funnel into the last one. Those that omit a comparator
 * pass null, and those that omit a tracker pass OperationTracker.DEFAULT. Each create call hands
 * the new table its origin factory and either the caller's key-count estimate or
 * Utilities.DUMMY_INDEX.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.HashTableFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashTable;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.Utilities;

public final class DefaultHashTableFactory extends BaseCollectionFactory<HashTable> implements HashTableFactory {

  /**
   * Comparator given to every table this factory creates; it is null when the factory was built
   * through a constructor that takes none.
   */
  private final Comparator mComparator;

  public DefaultHashTableFactory(int theSpillingBufferSize,
                                 MemoryContext theMemoryContext,
                                 MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, OperationTracker.DEFAULT);
  }

  public DefaultHashTableFactory(int theSpillingBufferSize,
                                 MemoryContext theMemoryContext,
                                 MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                 Comparator theComparator) {
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theComparator, OperationTracker.DEFAULT);
  }

  public DefaultHashTableFactory(int theSpillingBufferSize,
                                 MemoryContext theMemoryContext,
                                 MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                 OperationTracker theOperationTracker) {
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theOperationTracker);
  }

  public DefaultHashTableFactory(int theSpillingBufferSize,
                                 MemoryContext theMemoryContext,
                                 MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                 Comparator theComparator,
                                 OperationTracker theOperationTracker) {
    // The base class keeps the shared settings in the inherited fields that both create methods
    // read.
    super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
    mComparator = theComparator;
  }

  @Override
  public HashTable create(CollectionFactory<HashTable> theOriginFactory) {
    // No estimate is supplied here, so Utilities.DUMMY_INDEX fills the estimated-keys argument.
    return new DefaultHashTable(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mComparator, theOriginFactory, Utilities.DUMMY_INDEX, mOperationTracker);
  }

  @Override
  public HashTable create(CollectionFactory<HashTable> theOriginFactory, int theEstimatedKeysCount) {
    // Passes the caller's estimate through unchanged, along with the same shared settings and
    // comparator.
    return new DefaultHashTable(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mComparator, theOriginFactory, theEstimatedKeysCount, mOperationTracker);
  }
}
