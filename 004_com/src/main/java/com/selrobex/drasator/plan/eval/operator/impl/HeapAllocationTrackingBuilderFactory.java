/*
 * Supplies solution sequence builders: each get() call takes a fresh builder from the wrapped
 * factory and wraps it in a HeapAllocationTrackingBuilder, passing the same heap pool and
 * allocation amount every time.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.memory.MemoryPool;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

final class HeapAllocationTrackingBuilderFactory implements SolutionSequence.BuilderFactory<SolutionSequence.Builder> {

	private final MemoryPool mHeapPool;

	private final long mAllocation;
	
	private final SolutionSequence.BuilderFactory<?> mFactory;
	
	public HeapAllocationTrackingBuilderFactory(SolutionSequence.BuilderFactory<?> theFactory, MemoryPool theHeapPool, long theAllocation) {
		mFactory = theFactory;
		mHeapPool = theHeapPool;
		mAllocation = theAllocation;
	}
	
	@Override
	public SolutionSequence.Builder get() {
		return new HeapAllocationTrackingBuilder(mFactory.get(), mHeapPool, mAllocation);
	}
}
