/*
 * Sorted-builder counterpart of HeapAllocationTrackingBuilder: add and size delegate to the
 * wrapped builder, while the caller's pre-reserved heap-pool allocation follows the result. A
 * successful build hands it to a HeapAllocationTrackingSortedSequence that frees it on close;
 * otherwise close frees it once.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.memory.MemoryPool;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

public final class HeapAllocationTrackingSortedBuilder implements SolutionSequence.SortedBuilder {

	private final SolutionSequence.SortedBuilder mBuilder;

	private final MemoryPool mHeapPool;

	private final long mAllocation;
	private boolean mBuilt = false;

	public HeapAllocationTrackingSortedBuilder(SolutionSequence.SortedBuilder theBuilder, MemoryPool theHeapPool, long theAllocation) {
		mBuilder = theBuilder;
		mHeapPool = theHeapPool;
		mAllocation = theAllocation;
	}

	@Override
	public boolean add(Solution theSolution) throws OperatorException {
		return mBuilder.add(theSolution);
	}

	@Override
	public long size() {
		return mBuilder.size();
	}

	@Override
	public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
		// If the inner build throws, mBuilt remains false and the later close still returns the
		// allocation.
		HeapAllocationTrackingSortedSequence aSequence = new HeapAllocationTrackingSortedSequence(mBuilder.build(), mHeapPool, mAllocation);
		mBuilt = true;
		return aSequence;
	}

	@Override
	public void close() throws OperatorException {
		try {
			mBuilder.close();
		}
		finally {
			// Setting mBuilt here also stops a repeated close from freeing twice.
			if (!mBuilt) {
				mBuilt = true;
				mHeapPool.free(mAllocation);
			}
		}
	}
}
