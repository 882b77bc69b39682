/*
 * Deprecated table-builder wrapper that forwards add, size and reset to a wrapped builder and owns
 * a heap-pool allocation reserved by HeapAllocationTrackingTableBuilderFactory. build passes the
 * allocation to a HeapAllocationTrackingTable; close frees it only when no build has succeeded.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.memory.MemoryPool;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

@Deprecated
final class HeapAllocationTrackingTableBuilder implements SolutionTable.SolutionTableBuilder {

	private final SolutionTable.SolutionTableBuilder mBuilder;

	private final MemoryPool mHeapPool;

	private final long mAllocation;

	private boolean mBuilt = false;

	HeapAllocationTrackingTableBuilder(SolutionTable.SolutionTableBuilder theBuilder, MemoryPool theHeapPool, long theAllocation) {
		mBuilder = theBuilder;
		mHeapPool = theHeapPool;
		mAllocation = theAllocation;
	}

	@Override
	public long size() {
		return mBuilder.size();
	}

	@Override
	public boolean add(Solution theSolution) throws OperatorException {
		return mBuilder.add(theSolution);
	}

	@Override
	public SolutionTable build() throws OperatorException {
		// The inner build runs before mBuilt is set, so if it throws, close still frees the
		// allocation.
		SolutionTable aTable = mBuilder.build();
		mBuilt = true;
		return new HeapAllocationTrackingTable(aTable, mHeapPool, mAllocation);
	}

	@Override
	public void reset() {
		mBuilder.reset();
		// mBuilt stays as it is: a table already built owns the allocation and frees it on close.
	}

	@Override
	public SolutionTable buildFlyweight() {
		return build();
	}

	@Override
	public void close() throws OperatorException {
		try {
			mBuilder.close();
		}
		finally {
			if (!mBuilt) {
				mBuilt = true;
				mHeapPool.free(mAllocation);
			}
		}
	}
}
