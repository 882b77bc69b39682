/*
 * Sorted solution sequence that passes isEmpty, size, stream and the skipping iterator straight
 * through to the wrapped sequence and, on close, gives its heap-pool allocation back to the pool.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.stream.Stream;

final class HeapAllocationTrackingSortedSequence implements SolutionSequence.SortedSolutionSequence {

	private final SolutionSequence.SortedSolutionSequence mBuilder;

	private final MemoryPool mHeapPool;

	private final long mAllocation;

	/**
	 * Records whether the allocation has already been returned.
	 */
	private boolean mClosed = false;

	public HeapAllocationTrackingSortedSequence(SolutionSequence.SortedSolutionSequence theSequence, MemoryPool theHeapPool, long theAllocation) {
		mBuilder = theSequence;
		mHeapPool = theHeapPool;
		mAllocation = theAllocation;
	}

	@Override
	public boolean isEmpty() {
		return mBuilder.isEmpty();
	}

	@Override
	public SkippingIterator<Solution> iterator() {
		return mBuilder.iterator();
	}

	@Override
	public long size() {
		return mBuilder.size();
	}

	@Override
	public Stream<Solution> stream() {
		return mBuilder.stream();
	}

	@Override
	public void close() throws OperatorException {
		try {
			mBuilder.close();
		}
		finally {
			// The free runs in finally after the inner close, even when that close fails, and the
			// mClosed check limits it to the first close call.
			if (!mClosed) {
				mHeapPool.free(mAllocation);
			}
			mClosed = true;
		}
	}
}
