/*
 * Wraps a solution sequence builder and ties a heap-pool allocation, already reserved by the
 * caller, to the builder's lifetime. Adding, iterating and sizing go straight to the wrapped
 * builder. Once build succeeds, the allocation passes to the returned
 * HeapAllocationTrackingSequence, which frees it when closed; if build never succeeds, close frees
 * it here instead.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.memory.MemoryPool;
import com.selrobex.drasator.plan.eval.operator.IterableSolutionSequenceBuilder;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Iterator;

public final class HeapAllocationTrackingBuilder implements IterableSolutionSequenceBuilder {

	private final IterableSolutionSequenceBuilder mBuilder;

	private final MemoryPool mHeapPool;

	private final long mAllocation;
	private boolean mBuilt = false;

	public HeapAllocationTrackingBuilder(IterableSolutionSequenceBuilder theBuilder, MemoryPool theHeapPool, long theAllocation) {
		mBuilder = theBuilder;
		mHeapPool = theHeapPool;
		mAllocation = theAllocation;
	}

	@Override
	public Iterator<Solution> iterator() {
		return mBuilder.iterator();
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
	public SolutionSequence build() throws OperatorException {
		// mBuilt is set only after the inner build returns, so a failed build leaves the
		// allocation for close to free.
		HeapAllocationTrackingSequence aSequence = new HeapAllocationTrackingSequence(mBuilder.build(), mHeapPool, mAllocation);
		mBuilt = true;
		return aSequence;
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
