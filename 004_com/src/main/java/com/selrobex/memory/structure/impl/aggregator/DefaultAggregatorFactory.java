package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.memory.factory.AggregatorFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Aggregator;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.Utilities;

/**
 * Default Aggregator Factory
 */
public class DefaultAggregatorFactory extends BaseCollectionFactory<Aggregator> implements AggregatorFactory {

	/**
	 * The primary comparator
	 */
	private final Comparator mComparator;

	/**
	 * Constructs the AggregatorFactory
	 *
	 * @param theSpillingBufferSize the spilling buffer size
	 * @param theMemoryContext the memory context
	 * @param theMemoryTypeUsageStrategy the memory type usage strategy
	 */
	public DefaultAggregatorFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
									final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
		// Passes a null comparator and the default operation tracker.
		this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, OperationTracker.DEFAULT);
	}

	/**
	 * Constructs the AggregatorFactory
	 *
	 * @param theSpillingBufferSize the spilling buffer size
	 * @param theMemoryContext the memory context
	 * @param theMemoryTypeUsageStrategy the memory type usage strategy
	 * @param theComparator the comparator
	 */
	public DefaultAggregatorFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
									final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final Comparator theComparator) {
		// This overload always uses OperationTracker.DEFAULT as the tracker.
		super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
		mComparator = theComparator;
	}

	/**
	 * Constructs the AggregatorFactory
	 *
	 * @param theSpillingBufferSize the spilling buffer size
	 * @param theMemoryContext the memory context
	 * @param theMemoryTypeUsageStrategy the memory type usage strategy
	 * @param theOperationTracker the operation tracker
	 */
	public DefaultAggregatorFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
									final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
									final OperationTracker theOperationTracker) {
		// Passes a null comparator together with the given tracker.
		this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theOperationTracker);
	}

	/**
	 * Constructs the AggregatorFactory
	 *
	 * @param theSpillingBufferSize the spilling buffer size
	 * @param theMemoryContext the memory context
	 * @param theMemoryTypeUsageStrategy the memory type usage strategy
	 * @param theComparator the comparator
	 * @param theOperationTracker the operation tracker
	 */
	public DefaultAggregatorFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
									final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final Comparator theComparator,
									final OperationTracker theOperationTracker) {
		super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
		mComparator = theComparator;
	}

	@Override
	public Aggregator create(final CollectionFactory<Aggregator> theOriginFactory) {
		// Without estimates, Utilities.DUMMY_INDEX fills both estimated key count positions. The
		// aggregator receives theOriginFactory, not this factory, as its collection factory.
		return new DefaultAggregator(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mComparator, theOriginFactory,
									 Utilities.DUMMY_INDEX, Utilities.DUMMY_INDEX, mOperationTracker);
	}

	@Override
	public Aggregator create(final CollectionFactory<Aggregator> theOriginFactory, final int theEstimatedKeysCount,
							 final int theSKEstimatedKeysCount) {
		// The estimates are passed on as given, with no range check here.
		return new DefaultAggregator(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mComparator, theOriginFactory,
									 theEstimatedKeysCount, theSKEstimatedKeysCount, mOperationTracker);
	}
}
