/*
 * Evaluates a path pattern by running one search per start node and then emitting the paths that
 * search found. It works as a three-state loop: NextStart builds a search for the next start,
 * NextPath emits the paths to the ends that search reached, and End finishes. The path-info map
 * and queue of the first search are cleared and reused for later searches. A counter of paths
 * emitted across all starts shrinks the limit handed to each new search.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.query.paths.StartNodeIterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.LongFunction;
import java.util.function.Supplier;

final class EagerPathOp extends AbstractPathOp<AbstractEagerPathSearch> {

	/**
	 * NextStart moves to NextPath when a search yields end edges. NextPath returns to NextStart
	 * when its paths run out, and End is reached once the start nodes are exhausted.
	 */
	private enum State {
		NextStart,

		NextPath,

		End
	}

	private State mState = State.NextStart;

	private final long mLimit;

	private int mPathCounter = 0;

	EagerPathOp(ExecutionContext theExecCxt, PathPlanNode thePathNode, PlanVarInfo theVarInfo, StartNodeIterator thePathStartNodes,
	     PathEndPredicate thePathEndPredicate, QueryDataset theQueryDataset,
			PathInfoMap.PathInfoMapFactory thePathInfoFactory, Supplier<LongFIFOQueue> theQueueFactory) {
		super(theExecCxt, thePathNode, theVarInfo, thePathStartNodes,
			  thePathEndPredicate, theQueryDataset, thePathInfoFactory, theQueueFactory);
		mLimit = thePathNode.getLimit();
	}

	@Override
	public PathPlanNode.Evaluation getEvaluationStrategy() {
		return PathPlanNode.Evaluation.eager;
	}

	@Override
	protected void performReset() {
		super.performReset();
		mState = State.NextStart;
		mPathCounter = 0;
	}

	@Override
	protected Solution computeNextInternal() throws OperatorException {
		checkCanceled();

		Solution aNext;
		// NextStart only changes state and leaves aNext null, so the loop runs until a path is
		// produced or the End case returns.
		do {
			aNext = null;
			switch (mState) {
				case NextStart:
					nextStart();
					break;

				case NextPath:
					aNext = nextPath();
					break;

				case End:
					endOfData();
					return null;
			}
		} while (aNext == null);

		// Counts paths emitted across all starts; initSearch subtracts it from the limit given to
		// later searches.
		mPathCounter++;

		return aNext;
	}

	private Solution nextPath() {
		if (mFoundPaths.hasNext()) {
			final Solution[] path = mFoundPaths.next();
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("path: {}", Arrays.toString(path));
			}
			// The start variable comes from the first solution of the path and the end variable
			// from its last. Both are written into the shared mSolution before the path is stored.
			mSolution.set(mStartVar, path[0].get(mStartVar));
			mSolution.set(mEndVar, path[path.length-1].get(mEndVar));
			return storePath(mSolution, path);
		}
		else {
			mFoundPaths.close();
			// Returning null sends the loop in computeNextInternal back to NextStart for the next
			// start node.
			mState = State.NextStart;
			return null;
		}
	}

	private void nextStart() {
		if (mPathStarts.hasNext()) {
			nextStart(mPathStarts.next());
		}
		else {
			mState = State.End;
		}
	}

	@Override
	void nextStart(long theStart) {
		final long aPreviousStart = mCurrentStart;
		mCurrentStart = theStart;

		// mOptimizedPath is only rebuilt when one already exists, and it is passed both the
		// previous and the new start.
		if (mOptimizedPath != null) {
			mOptimizedPath = reuse(aPreviousStart, mCurrentStart);
		}

		// only construct per-search storage once
		initSearch();

		Iterator<Solution> endEdges = mSearch.getEndEdges();

		if (endEdges.hasNext()) {
			// The close action is empty, so closing the found paths releases nothing beyond the
			// iterator itself.
			mFoundPaths = constructPaths(endEdges, () -> {});
			mState = State.NextPath;
		}
		else {
			// when no more paths, get next start.
			mFoundPaths = CloseableIterator.empty();
			mState = State.NextStart;
		}
	}

	private AbstractEagerPathSearch createSearch(PathInfoMap thePathInfoMap,
						LongFIFOQueue theLongFIFOQueue,
						LongFunction<CloseableIterator<Solution>> theGetNeighbors,
						long thePathCountLimit) {
		// A cyclic path must end at its own start. Otherwise the end predicate's constant is used,
		// and 0 (no constant) selects the general search.
		long aEnd = mCyclic ? mCurrentStart : mEndPredicate.asConstant();

		if (aEnd != 0) {
			// The fixed-end search gets the remaining count, like the general search.
			return new EagerFixedEndPathSearch(mCurrentStart, aEnd, mStartVar, mEndVar, mMaxLength, thePathCountLimit, mOnlyShortest,
											   theGetNeighbors, thePathInfoMap, theLongFIFOQueue, this);
		}
		else {
			return new EagerGeneralPathSearch(mCurrentStart, mEndPredicate, mStartVar, mEndVar, mMaxLength, thePathCountLimit, mOnlyShortest,
											  theGetNeighbors, thePathInfoMap, theLongFIFOQueue, this);
		}
	}

	private void initSearch() {
		final PathInfoMap aPathInfos;
		final LongFIFOQueue aQueue;
		// The map is reset and the queue cleared before they are reused, so nothing from the
		// previous start's search carries over.
		if (mSearch != null) {
			mSearch.getPathInfoMap().reset();
			mSearch.getQueue().clear();
			aPathInfos = mSearch.getPathInfoMap();
			aQueue = mSearch.getQueue();
		}
		else {
			aPathInfos = mPathInfoMapFactory.get();
			aQueue = mQueueFactory.get();
		}
		// For example, with a limit of 10 and 4 paths already emitted, the new search gets a limit
		// of 6, and never less than 0.
		mSearch = createSearch(aPathInfos, aQueue, getNeighbors(), Math.max(0, mLimit - mPathCounter));
		mSearch.setMappings(mExecutionContext.getMappings());
	}

	private CloseableIterator<Solution[]> constructPaths(Iterator<Solution> theEndEdges, Runnable theOnClose) {
		return new CloseableIterator.AbstractCloseableIterator<Solution[]>() {

			Iterator<Solution[]> mPaths = Collections.emptyIterator();

			@Override
			public void close() {
				theOnClose.run();
			}

			@Override
			protected Solution[] computeNext() {
				// Flattens the per-edge path iterators: end edges with no paths are skipped until
				// one yields a path or the edges run out.
				while (!mPaths.hasNext()) {
					if (!theEndEdges.hasNext()) {
						return endOfData();
					}
					mPaths = constructPaths(theEndEdges.next());
				}
				return mPaths.next();
			}
		};
	}

	public String toString() {
		return "EagerPathOp";
	}
}
