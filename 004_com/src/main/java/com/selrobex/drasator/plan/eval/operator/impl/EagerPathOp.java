/*
 * Evaluates path patterns eagerly, one start node at a time: for each start drawn from mPathStarts
 * it builds a new search, takes every end edge that search yields and expands each edge into its
 * complete paths before moving on. computeNext drives a three-state machine, where NextStart sets
 * up the search for the next start node and NextPath turns the queued paths into solutions. Each
 * emitted path binds the start, end and path variables in the one shared mSolution, so the same
 * object is mutated and returned on every call. mPathCounter counts emitted solutions and shrinks
 * the end-node budget given to each later search.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.query.paths.StartNodeIterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.LongFunction;
import java.util.function.Supplier;

final class EagerPathOp extends AbstractPathOp<AbstractEagerPathSearch> {

	/**
	 * NextStart and NextPath hand control to each other until the start nodes run out; End stays
	 * final until performReset.
	 */
	private enum State {
		NextStart, NextPath, End;
	}

	private State mState = State.NextStart;

	private final long mLimit;

	private int mPathCounter = 0;

	EagerPathOp(ExecutionContext theExecCxt,
	            PlanNode thePath,
	            Variable thePathVar,
	            Variable thePathStartVar,
	            Variable thePathEndVar,
	            boolean theOnlyShortest,
	            boolean theCyclic,
	            StartNodeIterator thePathStartNodes,
	            PathEndPredicate thePathEndPredicate,
	            int theLengthLimit,
	            long theLimit,
	            QueryDataset theQueryDataset,
	            PathInfoMap.PathInfoMapFactory thePathInfoFactory,
	            Supplier<LongFIFOQueue> theQueueFactory) {
		super(theExecCxt,
		      thePath,
		      thePathVar,
		      thePathStartVar,
		      thePathEndVar,
		      theOnlyShortest,
		      theCyclic,
		      thePathStartNodes,
		      thePathEndPredicate,
		      theLengthLimit,
		      theQueryDataset,
		      thePathInfoFactory,
		      theQueueFactory);
		mLimit = theLimit;
	}

	@Override
	public PathPlanNode.Evaluation getEvaluationStrategy() {
		return PathPlanNode.Evaluation.eager;
	}

	/**
	 * Zeroing the counter gives the next pass the full mLimit budget again.
	 */
	@Override
	protected void performReset() {
		super.performReset();
		mState = State.NextStart;
		mPathCounter = 0;
	}

	@Override
	protected Solution computeNext()
			throws OperatorException {

		checkCanceled();

		Solution aNext;
		// The loop runs on because NextStart and an exhausted NextPath both yield null; only a
		// real path leaves it and is counted in mPathCounter.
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
					return endOfData();
			}
		} while (aNext == null);
		mPathCounter++;
		return aNext;
	}

	private Solution nextPath() {
		if (mFoundPaths.hasNext()) {
			Solution[] aPath = mFoundPaths.next();
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("path: {}", Arrays.toString(aPath));
			}

			// The start binding comes from the first solution of the path and the end binding from
			// the last, so for a three-step path they come from aPath[0] and aPath[2].
			mSolution.set(mStartVar, aPath[0].get(mStartVar));
			mSolution.set(mEndVar, aPath[aPath.length - 1].get(mEndVar));

			// The path is registered in the execution mappings, and the path variable is bound to
			// the value that add returns.
			mSolution.set(mPathVar, getMappings().add(new PathLiteral(aPath)));

			return mSolution;
		}
		else {
			// The finished start node's path iterator is closed before the state switch lets the
			// next start replace it.
			mFoundPaths.close();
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
		long aPreviousStart = mCurrentStart;
		mCurrentStart = theStart;

		// The optimized path is rebuilt through reuse only when one exists, and reuse is given
		// both the old and the new start.
		if (mOptimizedPath != null) {
			mOptimizedPath = reuse(aPreviousStart, mCurrentStart);
		}

		initSearch();

		final Iterator<Solution> endEdges = mSearch.getEndEdges();

		// A start with no end edges leaves an empty mFoundPaths and stays in NextStart, so
		// computeNext moves straight on to the next start.
		if (endEdges.hasNext()) {
			mFoundPaths = constructPaths(endEdges, () -> {});
			mState = State.NextPath;
		}
		else {
			mFoundPaths = CloseableIterator.empty();
			mState = State.NextStart;
		}
	}

	private AbstractEagerPathSearch createSearch(PathInfoMap theInfoMap, LongFIFOQueue theQueue, LongFunction<CloseableIterator<Solution>> theGetNeighbors, long theCount) {
		// A cyclic query must end where it began, so the current start becomes the fixed end;
		// otherwise the end predicate's constant is used. A nonzero value picks the fixed-end
		// search, and zero picks the general search, which tests nodes with mEndPredicate and
		// stops once theCount end nodes are found.
		final long aEnd = mCyclic ? mCurrentStart : mEndPredicate.asConstant();
		if (aEnd != 0) {
			return new EagerFixedEndPathSearch(mCurrentStart,
			                                   aEnd,
			                                   mStartVar,
			                                   mEndVar,
			                                   mMaxLength,
			                                   mOnlyShortest,
			                                   theGetNeighbors,
			                                   theInfoMap,
			                                   theQueue,
			                                   this::isCanceled);
		}
		else {
			return new EagerGeneralPathSearch(mCurrentStart,
			                                  mEndPredicate,
			                                  mStartVar,
			                                  mEndVar,
			                                  mMaxLength,
			                                  theCount,
			                                  mOnlyShortest,
			                                  theGetNeighbors,
			                                  theInfoMap,
			                                  theQueue,
			                                  this::isCanceled);
		}
	}

	private void initSearch() {

		PathInfoMap aPathInfos;
		LongFIFOQueue aQueue;
		// Later starts reuse the previous search's path-info map and queue after resetting and
		// clearing them, instead of taking new ones from the factories.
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

		// Only the general search receives the remaining budget: with a limit of 10 after 4
		// emitted paths, it is given 6.
		mSearch = createSearch(aPathInfos,
		                       aQueue,
		                       getNeighbors(),
		                       mLimit - mPathCounter);
		mSearch.setMappings(mExecutionContext.getMappings());
	}

	/**
	 * Flattens end edges into paths by expanding each edge with the single-edge constructPaths
	 * overload. The inner loop skips edges that yield no paths until one does or the edges run
	 * out; the close hook here is a no-op.
	 */
	private CloseableIterator<Solution[]> constructPaths(Iterator<Solution> theEndEdges, Runnable theOnClose) {
		return new CloseableIterator.AbstractCloseableIterator<Solution[]>() {
			Iterator<Solution[]> mPaths = Collections.emptyIterator();

			@Override
			public void close() {
				theOnClose.run();
			}

			@Override
			protected Solution[] computeNext() {
				while (!mPaths.hasNext()) {
					if (!theEndEdges.hasNext()) {
						return endOfData();
					}
					else {
						mPaths = constructPaths(theEndEdges.next());
					}
				}

				return mPaths.next();
			}
		};
	}

	@Override
	public String toString() {
		return "EagerPathOp";
	}
}
