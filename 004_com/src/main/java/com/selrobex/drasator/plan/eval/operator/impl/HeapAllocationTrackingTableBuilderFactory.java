/*
 * Supplies table builders whose heap use is charged to a memory pool. Each get call asks the pool
 * for mAllocation and, on a full grant, wraps the new builder so the reservation is released with
 * it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.memory.MemoryPool;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

public final class HeapAllocationTrackingTableBuilderFactory implements SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder> {

	private final SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder> mFactory;

	private final MemoryPool mHeapPool;

	private final long mAllocation;

	public HeapAllocationTrackingTableBuilderFactory(SolutionTable.SolutionTableBuilderFactory<SolutionTable.SolutionTableBuilder> theFactory,
	                                                 MemoryPool theHeapPool,
	                                                 long theAllocation) {
		mFactory = theFactory;
		mHeapPool = theHeapPool;
		mAllocation = theAllocation;
	}

	@Override
	public SolutionTable.SolutionTableBuilder get(final CancelHook theHook) {
		final long aGranted = mHeapPool.malloc(mAllocation);
		if (aGranted == mAllocation) {
			return new HeapAllocationTrackingTableBuilder(mFactory.get(theHook), mHeapPool, mAllocation);
		}
		else {
			// A partial grant is handed back and a plain, untracked builder is returned; for
			// example, with mAllocation 1000 and a grant of 400, the 400 are freed at once.
			if (aGranted > 0) {
				mHeapPool.free(aGranted);
			}
			return mFactory.get(theHook);
		}
	}
}
