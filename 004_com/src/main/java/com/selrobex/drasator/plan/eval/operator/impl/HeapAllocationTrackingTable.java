/*
 * Solution table that forwards lookups, compatibility queries, membership tests and iteration to
 * the wrapped table and owns a heap-pool allocation of mAllocationSize, freed when the table is
 * closed. HeapAllocationTrackingTableBuilder.build creates these, handing over the allocation only
 * after the inner table is built.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.stream.Stream;

final class HeapAllocationTrackingTable implements SolutionTable {

	private final SolutionTable mSolutionTable;

	private final MemoryPool mMemoryPool;

	private final long mAllocationSize;

	private boolean mClosed = false;

	HeapAllocationTrackingTable(SolutionTable theSolutionTable, MemoryPool theMemoryPool, long theAllocationSize) {
		mSolutionTable = theSolutionTable;
		mMemoryPool = theMemoryPool;
		mAllocationSize = theAllocationSize;
	}

	@Override
	public CloseableIterator<Solution> compatibleWith(Solution theSoln) throws OperatorException {
		return mSolutionTable.compatibleWith(theSoln);
	}

	@Override
	public CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {
		return mSolutionTable.lookup(theSoln);
	}

	@Override
	public void close() throws OperatorException {
		try {
			mSolutionTable.close();
		}
		finally {
			// In finally, so the allocation is freed even if the inner close throws; mClosed lets
			// only the first close free it.
			if (!mClosed) {
				mMemoryPool.free(mAllocationSize);
			}
			mClosed = true;
		}
	}

	@Override
	public boolean contains(Solution theSolution) throws OperatorException {
		return mSolutionTable.contains(theSolution);
	}

	@Override
	public boolean isEmpty() {
		return mSolutionTable.isEmpty();
	}

	@Override
	public CloseableIterator<Solution> iterator() {
		return mSolutionTable.iterator();
	}

	@Override
	public long size() {
		return mSolutionTable.size();
	}

	@Override
	public Stream<Solution> stream() {
		return mSolutionTable.stream();
	}
}
