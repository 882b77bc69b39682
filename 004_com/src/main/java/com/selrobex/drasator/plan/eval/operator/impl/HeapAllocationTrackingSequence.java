/*
 * Solution sequence that delegates every read to the wrapped sequence and owns a heap-pool
 * allocation handed over by HeapAllocationTrackingBuilder, returning it to the pool on close.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.stream.Stream;

final class HeapAllocationTrackingSequence implements SolutionSequence {

	private final SolutionSequence mBuilder;

	private final MemoryPool mHeapPool;

	private final long mAllocation;

	private boolean mClosed = false;

	public HeapAllocationTrackingSequence(SolutionSequence theSequence, MemoryPool theHeapPool, long theAllocation) {
		mBuilder = theSequence;
		mHeapPool = theHeapPool;
		mAllocation = theAllocation;
	}

	@Override
	public boolean isEmpty() {
		return mBuilder.isEmpty();
	}

	@Override
	public CloseableIterator<Solution> iterator() {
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
			// The free sits in finally so the pool gets the amount back even if the inner close
			// throws; mClosed keeps later close calls from freeing it a second time, though they
			// still close the inner sequence again.
			if (!mClosed) {
				mHeapPool.free(mAllocation);
			}
			mClosed = true;
		}
	}
}
