package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * Path search strategy for general path queries. We continue the search until we reached the limit of found end nodes
 * or until we have no more edges to explore.
 */
class EagerGeneralPathSearch extends AbstractEagerPathSearch {

	/**
	 * True if the path needs to be computed to some node
	 */
	private final LongPredicate mEndPathTest;

	/**
	 * The nodes where the paths ended
	 */
	private final LongSet mFoundEnds;

	/**
	 * If we've found enough end nodes, then this limit will be reached and the search will stop
	 */
	private final long mLimit;

	EagerGeneralPathSearch(long theStart,
	                       LongPredicate thePathEndTest,
	                       int theStartVar,
	                       int theEndVar,
	                       int theMaxLength,
	                       long theLimit,
	                       boolean theOnlyShortest,
	                       LongFunction<CloseableIterator<Solution>> theGetNeighbors,
	                       PathInfoMap thePathInfos,
	                       LongFIFOQueue theQueue,
	                       BooleanSupplier theCancel) {
		super(theStart,
		      theStartVar,
		      theEndVar,
		      theMaxLength,
		      theOnlyShortest,
		      theGetNeighbors,
		      thePathInfos,
		      theQueue,
		      theCancel);
		mEndPathTest = thePathEndTest;
		// A set, so an end node reached more than once counts once toward mLimit. 32 is only the
		// initial capacity.
		mFoundEnds = new LongScatterSet(32);
		mLimit = theLimit;
	}

	/**
	 * We can continue if we haven't reached our limit
	 *
	 * @return true if should continue at the next depth, false otherwise
	 */
	@Override
	boolean continueAtNextDepth() {
		// The limit counts distinct end nodes, not paths. A limit of zero or less stops the search
		// before the next depth.
		return mFoundEnds.size() < mLimit;
	}

	/**
	 * @param node the node
	 *
	 * @return True if the path needs to be computed to the node
	 */
	@Override
	boolean arePathsNeeded(long node) {
		return mEndPathTest.test(node);
	}

	/**
	 * Add the node to the list of nodes we've encountered
	 *
	 * @param node the current node
	 */
	@Override
	void onReachedEnd(long node) {
		// Adding a node that is already present leaves the size unchanged.
		mFoundEnds.add(node);
	}

	/**
	 * @return the nodes we've found
	 */
	@Override
	CloseableLongIterator getFoundEndNodes() {
		return CloseableLongIterator.of(new AbstractLongIterator() {
			// The iterator walks the live set.
			private Iterator<LongCursor> mEnds = mFoundEnds.iterator();

			@Override
			protected long computeNext() {
				return mEnds.hasNext() ? mEnds.next().value : endOfData();
			}

			@Override
			protected void performReset() {
				// Reset starts a new iterator over the current set, so it also includes ends added
				// after the first iterator was made.
				mEnds = mFoundEnds.iterator();
			}

			@Override
			public void close() {
				// N/A
			}
		});
	}

}
