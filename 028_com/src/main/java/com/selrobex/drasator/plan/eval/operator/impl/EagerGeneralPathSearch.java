/*
 * Path search whose ends are any nodes that pass a predicate, and which collects each distinct
 * reached end node in a set. The search goes to the next depth only while it has found fewer
 * distinct ends than the limit. The found ends are exposed as a resettable long iterator over that
 * set.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

class EagerGeneralPathSearch extends AbstractEagerPathSearch {

	private final LongPredicate mEndPathTest;

	/**
	 * Because this is a set, reaching the same end node again does not count twice toward the
	 * limit.
	 */
	private final LongSet mFoundEnds;

	EagerGeneralPathSearch(long theStart, LongPredicate thePathEndTest, int theStartVar, int theEndVar,
						   int theMaxLength, long theLimit, boolean theOnlyShortest, LongFunction<CloseableIterator<Solution>> theGetNeighbors,
						   PathInfoMap thePathInfos, LongFIFOQueue theQueue, CancelHook theCancelHook) {
		super(theStart, theStartVar, theEndVar, theMaxLength, theLimit, theOnlyShortest,
			  theGetNeighbors, thePathInfos, theQueue, theCancelHook);
		mEndPathTest = thePathEndTest;
		mFoundEnds = new LongScatterSet(32);
	}

	@Override
	boolean continueAtNextDepth() {
		// For example, with a limit of 2 and ends 5 and 9 already found, this returns false.
		// Finding node 5 a second time would not have changed the count.
		return mFoundEnds.size() < mLimit;
	}

	@Override
	boolean arePathsNeeded(long node) {
		return mEndPathTest.test(node);
	}

	@Override
	void onReachedEnd(long node) {
		mFoundEnds.add(node);
	}

	@Override
	CloseableLongIterator getFoundEndNodes() {
		return CloseableLongIterator.of(new AbstractLongIterator() {
			private Iterator<LongCursor> mEnds = mFoundEnds.iterator();

			@Override
			protected long computeNext() {
				return mEnds.hasNext() ? mEnds.next().value : endOfData();
			}

			@Override
			protected void performReset() {
				// Reset re-reads the set, so iterating again also sees ends added since the
				// iterator was built.
				mEnds = mFoundEnds.iterator();
			}

			@Override
			public void close() {
			}
		});
	}
}
