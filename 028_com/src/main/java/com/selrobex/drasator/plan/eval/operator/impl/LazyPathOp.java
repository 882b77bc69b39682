/*
 * Evaluates shortest-path queries lazily, searching from each start node on demand rather than
 * pre-indexing. computeNextInternal drives a state machine: NextStart takes the next node from
 * mPathStarts and builds a fresh search through initSearch and createSearch. NextEnd turns that
 * search's end edges into an iterator of edge arrays through constructPaths. NextPath binds the
 * start and end variables from each array and emits it. The search, its path info map and its
 * queue are carried from one start node to the next.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.query.paths.StartNodeIterator;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.LongFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Implementation of a PathOperator that is evaluated lazily, i.e. no pre-indexing takes place.
 * 
 * 
 */
final class LazyPathOp extends AbstractPathOp<AbstractLazyPathSearch> {
	/**
	 * NextStart and NextEnd only move to another state, NextPath is the only state that returns a
	 * solution, and End is terminal.
	 */
	private enum State {
		NextStart,
		NextPath,
		NextEnd,
		End;
	}

	private State mState = State.NextStart;

	LazyPathOp(ExecutionContext theExecCxt, PathPlanNode thePathNode, PlanVarInfo theVarInfo, StartNodeIterator thePathStartNodes, PathEndPredicate thePathEndPredicate, QueryDataset theQueryDataset, PathInfoMap.PathInfoMapFactory thePathInfoFactory, Supplier<LongFIFOQueue> theQueueFactory) {
		super(theExecCxt, thePathNode, theVarInfo, thePathStartNodes, thePathEndPredicate, theQueryDataset, thePathInfoFactory, theQueueFactory);
		// Throws IllegalArgumentException when the plan node asks for all paths rather than
		// shortest ones.
		Preconditions.checkArgument(thePathNode.isShortest(), "ALL PATH queries cannot be evaluated lazily");
	}

	@Override
	public PathPlanNode.Evaluation getEvaluationStrategy() {
		return PathPlanNode.Evaluation.lazy;
	}

	@Override
	protected void performReset() {
		super.performReset();
		
		// Returning to NextStart makes the next call pull a start node and build a new search.
		mState = State.NextStart;
	}

	@Override
	protected Solution computeNextInternal() throws OperatorException {
		checkCanceled();

		// make sure we stay in the path state, as long as there are paths to be returned,
		// because hasNext() may have been called twice in succession
		Solution aNext;
		// Loops until NextPath yields a path or End is reached. For example, a start with no
		// reachable end runs NextStart, then NextEnd finds no edges and switches back to
		// NextStart, and so on until the starts run out and the state becomes End.
		do {
			aNext = null;
			switch (mState) {
			case NextStart:
				nextStart();
				break;
			case NextPath:
				aNext = nextPath();
				break;
			case NextEnd:
				nextEnd();
				break;
			case End:
				endOfData();
				return null;
			}
		} while (aNext == null);
		return aNext;
	}

	private CloseableIterator<Solution[]> pathsFrom(long theStart, int theLength) {
		PathPlanNode aNewNode = (PathPlanNode) PlanNodes.path()
				.path(mPath)
				.pathVariable(Expressions.variable(mPathVar))
				.pathStart(new VariablePathTerminal(mStartVar)) // these two would normally not be used
				.pathEnd(new VariablePathTerminal(mEndVar))
				.shortest(mOnlyShortest)
				.cyclic(false)
				.reversed(false)
				.maxLength(theLength)
				.build();

		LazyPathOp newOp = new LazyPathOp(getExecutionContext(), aNewNode, mVarInfo, StartNodeIterator.singleton(theStart, -3L), (mCyclic ? PathEndPredicate.equalTo(mCurrentStart) : PathEndPredicate.uncloseable(mEndPredicate)), mCachedActiveGraph.getQueryDataset(), mPathInfoMapFactory,
                mQueueFactory);
		newOp.mCurrentStart = theStart;

		if (mOptimizedPath != null) {
			newOp.mOptimizedPath = reuse(mCurrentStart, theStart);
		}

		newOp.initSubSearch(mSearch.getPathInfoMap());

		Iterator<Solution> endEdges = newOp.mSearch.getEndEdges();
		
		return newOp.constructPaths(endEdges, newOp::close);
	}

	private void nextEnd() {
		Iterator<Solution> endEdges = mSearch.getEndEdges();
		if (endEdges.hasNext()) {
			// The close hook is a no-op; nextPath closes only this path iterator once it is
			// drained.
			mFoundPaths = constructPaths(endEdges, () -> {});
			mState = State.NextPath;
		} else {
			// Going to the next option generates a new operator
			// Make sure we don't accidentally run the old one when we call for a next start
			mFoundPaths = CloseableIterator.empty();
			mState = State.NextStart;
		}
	}

	private Solution nextPath() {
		if (mFoundPaths.hasNext()) {
			Solution[] path = mFoundPaths.next();

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("path: {}", Arrays.toString(path));
			}

			// The path is an array of edges, so the start comes from the first edge and the end
			// from the last. For edges [a→b, b→c], the start is bound to a and the end to c;
			// mSolution is reused for every path.
			mSolution.set(mStartVar, path[0].get(mStartVar));
			mSolution.set(mEndVar, path[path.length - 1].get(mEndVar));

			return storePath(mSolution, path);
		}

		// When the path is depleted, continue to the next end point (of this optimization)
		mFoundPaths.close();
		mState = State.NextEnd;

		return null;
	}

	private void nextStart() {
		if (mPathStarts.hasNext()) {
			nextStart(mPathStarts.next());
		} else {
			// With no start nodes left, every later call ends the data.
			mState = State.End;
		}
	}

	@Override
	void nextStart(final long theStart) {
		// The old start is kept only so that reuse can recompute mOptimizedPath when it is set.
		long aPreviousStart = mCurrentStart;
		mCurrentStart = theStart;
		mState = State.NextEnd;

		if (mOptimizedPath != null) {
			mOptimizedPath = reuse(aPreviousStart, mCurrentStart);
		}

		// Must come after mCurrentStart is updated, because createSearch reads it as the search
		// origin and, for cyclic paths, as the fixed end.
		initSearch();
	}

	private LongFunction<CloseableIterator<Solution>> getExistingNeighbors(PathInfoMap pathInfoMap) {
		Predicate<Solution> existingOnly = edge -> {
            long neighbor = edge.get(mEndVar);
            PathInfo existing = pathInfoMap.apply(neighbor);
            return existing != null && existing.getEdges().contains(edge);
        };

		return node -> CloseableIterator.filter(getNeighborsForNode(node), existingOnly);
	}

	private AbstractLazyPathSearch createSearch(PathInfoMap pathInfoMap, LongFIFOQueue todoQueue, final LongFunction<CloseableIterator<Solution>> getNeighbors) {
		// A cyclic path must end where it began, so the start is the fixed end. Otherwise the
		// predicate's constant is used, and 0L is treated as having no constant. For example, a
		// cyclic search from node 42 becomes a fixed-end search from 42 to 42, while an open end
		// falls back to the general search with the predicate.
		long aEnd = (mCyclic ? mCurrentStart : mEndPredicate.asConstant());
		if (aEnd != 0L) {
			return new LazyFixedEndPathSearch(mCurrentStart, aEnd, mStartVar, mEndVar, mMaxLength, mOnlyShortest, getNeighbors, pathInfoMap, todoQueue, this);
		} else {
			return new LazyGeneralPathSearch(mCurrentStart, mEndPredicate, mStartVar, mEndVar, mMaxLength, mOnlyShortest, getNeighbors, pathInfoMap, todoQueue, this);
		}
	}

	private void initSubSearch(PathInfoMap pathInfoMap) {
		mSearch = createSearch(new MemoryPathInfoMap(), mQueueFactory.get(), getExistingNeighbors(pathInfoMap));
		mSearch.setMappings(mExecutionContext.getMappings());
	}

	private void initSearch() {
		PathInfoMap aPathInfos;
		LongFIFOQueue aQueue;

		// After the first start, the previous search's path info map and queue are emptied and
		// handed on instead of allocating new ones; the first call takes them from the factories.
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

		// A new search object is needed for each start because the start and end are fixed in its
		// constructor.
		mSearch = createSearch(aPathInfos, aQueue, getNeighbors());
		mSearch.setMappings(mExecutionContext.getMappings());
	}

	private CloseableIterator<Solution[]> constructPaths(final Iterator<Solution> theEndEdges, Runnable theOnClose) {
		return new CloseableIterator.AbstractCloseableIterator<Solution[]>() {
			// Paths produced for the current end edge; when they run out, the next end edge is
			// expanded with the one-argument constructPaths.
			Iterator<Solution[]> mPaths = Collections.emptyIterator();
			CloseableIterator<Solution[]> mCompoundPaths = CloseableIterator.empty();

			@Override
			public void close() {
				// Runs the caller's hook before closing the inner iterator.
				theOnClose.run();
				mCompoundPaths.close();
			}

			@Override
			protected Solution[] computeNext() {
				while (!mCompoundPaths.hasNext()) {
					mCompoundPaths.close();
					if (mPaths.hasNext()) {
						Solution[] path = mPaths.next();
						return path;
					}
					// Data ends only when both the current paths and the remaining end edges are
					// exhausted.
					if (!theEndEdges.hasNext()) {
						return endOfData();
					}
					mPaths = LazyPathOp.this.constructPaths(theEndEdges.next());
				}
				return mCompoundPaths.next();
			}	
		};
	}

	private CloseableIterator<Solution[]> constructCompoundPaths(Solution[] path) {
		long last = path[path.length - 1].get(mEndVar);
		
		// Note: this assumes that there is no overlap between the middle point and the main path
		//  This is not necessarily true as the middle node can be traversed more then once
		//  in this case, we may return more paths then necessary
		CloseableIterator<Solution[]> suffixes = pathsFrom(last, mMaxLength - path.length);
		suffixes = CloseableIterator.filter(suffixes, suffix -> {
            for (Solution suffixEdge : suffix) {
                long node = suffixEdge.get(mEndVar);
                for (Solution prefixEdge : path) {
                    if (node == prefixEdge.get(mEndVar)) {
                        return false;
                    }
                }
            }
            return true;
        });
		return CloseableIterator.transform(suffixes, p -> {
            Solution[] compound = new Solution[p.length + path.length];

            System.arraycopy(path, 0, compound, 0, path.length);
            System.arraycopy(p, 0, compound, path.length, p.length);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Compound path: {}, mid point: {}", Arrays.toString(compound), last);
            }
            return compound;
        });
	}

	@Override
	public String toString() {
		return "LazyPathOp";
	}
}
