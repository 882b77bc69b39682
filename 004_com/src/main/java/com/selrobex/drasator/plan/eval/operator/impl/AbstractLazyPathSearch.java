package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Queues;

import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import java.util.function.LongFunction;

/**
 * Abstract superclass for those algorithms that can lazily compute the shortest path, one shortest path at a time.
 * This differs from the eager algorithms, which compute and store all paths in memory at once.
 */
abstract class AbstractLazyPathSearch extends AbstractPathSearch {

	/**
	 * Create a new AbstractLazyPathSearch
	 *
	 * @param theStart the long-encoded start node for the path search
	 * @param theStartVar the integer-encoded name of the variable for the start node
	 * @param theEndVar the integer-encoded name of the variable for the end node
	 * @param theMaxLength the maximum length of any path
	 * @param theOnlyShortest whether or not to only search for (and return) the shortest paths
	 * @param theGetNeighbors a method for computing the neighbors of a given node in the search
	 * @param thePathInfos the PathInfoMap used to store most recent traversal data for each node
	 * @param theQueue the FIFOQueue used to keep track of the current set of nodes to be visited
	 */
	AbstractLazyPathSearch(final long theStart,
			               final int theStartVar,
			               final int theEndVar,
			               final int theMaxLength,
			               final boolean theOnlyShortest,
			               final LongFunction<CloseableIterator<Solution>> theGetNeighbors,
			               final PathInfoMap thePathInfos,
			               final LongFIFOQueue theQueue,
			               final BooleanSupplier theCancel) {
		super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos, theQueue, theCancel);
	}

	abstract boolean isValidPath(Solution[] theEdges);

	/**
	 * Return an iterator over all of the last edges of the valid shortest paths.
	 */
	@Override
	public Iterator<Solution> getEndEdges() {
		if (mMaxLength == 0) {
			return Collections.emptyIterator();
		}
		return new AbstractIterator<Solution>() {

			private final Queue<Solution> mEndEdges = Queues.newArrayDeque();

			@Override
			protected Solution computeNext() {
				if (!mEndEdges.isEmpty()) {
					return mEndEdges.poll();
				}
				while (!mQueue.isEmpty()) {
					final long source = mQueue.poll();
					if (!processNode(source, mEndEdges::add)) {
						break;
					}
					if (!mEndEdges.isEmpty()) {
						return mEndEdges.poll();
					}
				}
				return endOfData();
			}
		};
	}
}
