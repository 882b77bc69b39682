/*
 * Runs a path search to completion before yielding anything: getEndEdges drains the shared FIFO
 * queue through processNode, passing each reported edge's end-variable value to the subclass's
 * onReachedEnd. Once the queue is empty or processNode stops the search, it returns a lazy
 * iterator. That iterator walks the end nodes the subclass reports from getFoundEndNodes and
 * yields the edges stored in each end node's path info. Subclasses decide which end nodes are kept
 * and so which edges appear in the result.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.AbstractIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.function.LongFunction;

abstract class AbstractEagerPathSearch extends AbstractPathSearch implements PathSearch, AutoCloseable {

	AbstractEagerPathSearch(final long theStart,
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

	@Override
	public Iterator<Solution> getEndEdges() {
		// With a maximum length of zero or less the queue is never polled and the result is empty.
		if (mMaxLength <= 0) {
			return CloseableIterator.empty();
		}

		while (!mQueue.isEmpty()) {
			long source = mQueue.poll();
			// The search ends early when processNode returns false, even if nodes are still
			// queued; otherwise it runs until the queue is empty.
			if (!processNode(source, edge -> onReachedEnd(edge.get(mEndVar)))) {
				break;
			}
		}

		LOGGER.debug("Path search terminated");

		return new AbstractIterator<Solution>() {

			// This is created only when the iterator is built, after the search loop has finished,
			// so it sees every end node recorded during the search.
			private final CloseableLongIterator mEnds = getFoundEndNodes();

			private Iterator<Solution> mEndEdges = Collections.emptyIterator();

			@Override
			protected Solution computeNext() {
				// Loops past end nodes whose edge list is empty, so such nodes contribute nothing
				// and do not end the iteration early.
				while (!mEndEdges.hasNext()) {
					if (!mEnds.hasNext()) {
						return endOfData();
					}
					else {
						final long end = mEnds.next();
						final PathInfo pathInfo = mPathInfos.apply(end);
						mEndEdges = pathInfo.getEdges().iterator();
					}
				}
				return mEndEdges.next();
			}
		};
	}

	/**
	 * Subclass hook that receives each end-variable value passed by the processNode callback.
	 */
	abstract void onReachedEnd(long theNode);

	abstract CloseableLongIterator getFoundEndNodes();
}
