/*
 * Evaluates a property path one solution at a time by running a small state machine. NextStart
 * takes the next start node and builds a lazy search from it, NextEnd asks that search for end
 * edges and turns them into paths, and NextPath binds each path's start, end and path literal into
 * one shared solution. When not only shortest paths are wanted, the interior nodes of emitted
 * paths are recorded for the current start. A path that ends at such a node is then extended by a
 * child operator whose search may only follow edges already recorded in this search's path info
 * map.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.query.paths.StartNodeIterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * An operator for evaluating property paths where the path evaluation strategy is lazy.
 */
final class LazyPathOp extends AbstractPathOp<AbstractLazyPathSearch> {


	/**
	 * The internal state to indicate where in the processing we are
	 */
	private enum State {
		/**
		 * Get the next start node
		 */
		NextStart,
		/**
		 * Get the next path to/from the start node
		 */
		NextPath,
		/**
		 * Fetches end edges from the current search and builds paths over them; if there are none,
		 * goes back to NextStart.
		 */
		NextEnd,
		/**
		 * End of processing
		 */
		End
	};

	/**
	 * The state
	 */
	private State mState = State.NextStart;

	/**
	 * The set of all intermediate nodes found during the evaluation. That is, any node which can
	 * appear on the right-hand side of an edge.
	 */
	private LongSet mIntermediateNodes;

	LazyPathOp(ExecutionContext theExecCxt,
	           PlanNode thePath,
	           Variable thePathVar,
	           Variable thePathStartVar,
	           Variable thePathEndVar,
	           boolean theOnlyShortest,
	           boolean theCyclic,
	           StartNodeIterator thePathStartNodes,
	           PathEndPredicate thePathEndPredicate,
	           int theLengthLimit,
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

		// The set exists only when all paths are wanted; while it is null, isIntermediateNode is
		// always false, so no compound paths are built.
		if (!mOnlyShortest) {
			mIntermediateNodes = new LongScatterSet(32);
		}
	}

	@Override
	public PathPlanNode.Evaluation getEvaluationStrategy() {
		return PathPlanNode.Evaluation.lazy;
	}

	/**
	 * Puts the machine back to NextStart so the next computeNext pulls a start node again.
	 */
	@Override
	protected void performReset() {
		super.performReset();
		mState = State.NextStart;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Cancellation is checked once per call, not once per state step; the searches get their
		// own check through isCanceled.
		checkCanceled();
		Solution aNext = null;
		// NextStart and NextEnd only move the state, and only NextPath sets aNext, so the loop
		// runs until a path is emitted or End returns.
		do {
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
					return endOfData();
				default:
					break;
			}
		} while (aNext == null);

		return aNext;
	}


	/**
	 * Builds a child operator that searches suffixes of at most theLength edges from theStart. For
	 * a cyclic parent the suffix must end back at the parent's current start; otherwise the
	 * parent's end predicate is wrapped as uncloseable. The child itself is never cyclic.
	 */
	private CloseableIterator<Solution[]> pathsFrom(long theStart, int theLength) {
		LazyPathOp newOp = new LazyPathOp(getExecutionContext(),
		                                  mPath,
		                                  Expressions.variable(mPathVar),
		                                  Expressions.variable(mStartVar),
		                                  Expressions.variable(mEndVar),
		                                  mOnlyShortest,
		                                  false,
		                                  StartNodeIterator.singleton(theStart, -3L),
		                                  mCyclic ? PathEndPredicate.equalTo(mCurrentStart) : PathEndPredicate.uncloseable(mEndPredicate),
		                                  theLength,
		                                  mCachedActiveGraph.getQueryDataset(),
		                                  mPathInfoMapFactory,
		                                  mQueueFactory);

		// Set directly because the child's nextStart is never called, and createSearch reads
		// mCurrentStart when building the child's search.
		newOp.mCurrentStart = theStart;
		if (mOptimizedPath != null) {
			newOp.mOptimizedPath = reuse(mCurrentStart, theStart);
		}

		// The child gets a fresh path info map and queue, but its neighbors are limited to edges
		// the parent's search has already recorded.
		newOp.initSubSearch(mSearch.getPathInfoMap());

		Iterator<Solution> endEdges = newOp.mSearch.getEndEdges();

		// Closing the returned iterator closes the child operator.
		return newOp.constructPaths(endEdges, newOp::close);
	}

	private void nextEnd() {
		Iterator<Solution> endEdges = mSearch.getEndEdges();
		if (endEdges.hasNext()) {
			// The iterator belongs to this operator, so closing it needs no extra action.
			mFoundPaths = constructPaths(endEdges, () -> {});
			mState = State.NextPath;
		}
		else {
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

			// Start comes from the first edge and end from the last; the path itself is stored in
			// the mappings and bound by the id that add returns.
			mSolution.set(mStartVar, path[0].get(mStartVar));
			mSolution.set(mEndVar, path[path.length - 1].get(mEndVar));
			mSolution.set(mPathVar, getMappings().add(new PathLiteral(path)));

			if (mIntermediateNodes != null) {
				// include all the nodes along the path, contributing to the intermediate nodes
				// collection
				for (int i = 0; i < path.length - 1; i++) {
					// Records the end node of every edge but the last, which gives the path's
					// interior nodes.
					mIntermediateNodes.add(path[i].get(mEndVar));
				}
			}

			// The same solution object is overwritten on every call, so callers must use it before
			// asking for the next one.
			return mSolution;
		}
		else {
			// Once the paths are used up, the iterator is closed and the search is asked again for
			// end edges.
			mFoundPaths.close();
			mState = State.NextEnd;
		}

		return null;
	}

	private void nextStart(){
		if (mPathStarts.hasNext()) {
			nextStart(mPathStarts.next());
		}
		else {
			mState = State.End;
		}
	}

	@Override
	void nextStart(long theStart) {
		// The previous start is kept so reuse can adapt the optimized path from the old start to
		// the new one.
		long aPreviousStart = mCurrentStart;
		mCurrentStart = theStart;
		mState = State.NextEnd;

		if (mOptimizedPath != null) {
			mOptimizedPath = reuse(aPreviousStart, mCurrentStart);
		}

		initSearch();
	}

	private LongFunction<CloseableIterator<Solution>> getExistingNeighbors(PathInfoMap theE) {
		// Keeps an edge only if its target node has a PathInfo in theE whose edges contain this
		// exact edge, so the child walks only the parent's search graph.
		Predicate<Solution> existingOnly = (edge) -> {
			long neighbor = edge.get(mEndVar);
			PathInfo existing = theE.apply(neighbor);
			return (existing != null) && (existing.getEdges().contains(edge));
		};
		return (node) -> CloseableIterator.filter(getNeighborsForNode(node), existingOnly);
	}

	private AbstractLazyPathSearch createSearch(PathInfoMap theE,
	                                            LongFIFOQueue theQ,
	                                            LongFunction<CloseableIterator<Solution>> theGetNeighbors,
	                                            LongPredicate theTerminationConditionPredicate) {
		// A cyclic search must end at its own start; otherwise a nonzero constant from the end
		// predicate also selects the fixed-end search, and zero selects the general search.
		long aEnd = mCyclic ? mCurrentStart : mEndPredicate.asConstant();
		if (aEnd != 0) {
			return new LazyFixedEndPathSearch(mCurrentStart,
			                                  aEnd,
			                                  theTerminationConditionPredicate,
			                                  mStartVar,
			                                  mEndVar,
			                                  mMaxLength,
			                                  mOnlyShortest,
			                                  theGetNeighbors,
			                                  theE,
			                                  theQ,
			                                  this::isCanceled);
		}
		else {
			return new LazyGeneralPathSearch(mCurrentStart,
			                                 theTerminationConditionPredicate,
			                                 mEndPredicate,
			                                 mStartVar,
			                                 mEndVar,
			                                 mMaxLength,
			                                 mOnlyShortest,
			                                 theGetNeighbors,
			                                 theE,
			                                 theQ,
			                                 this::isCanceled);
		}
	}



	private void initSubSearch(PathInfoMap theE) {
		mSearch = createSearch(new MemoryPathInfoMap(),
		                       mQueueFactory.get(),
		                       getExistingNeighbors(theE),
		                       (node) -> false);
		mSearch.setMappings(mExecutionContext.getMappings());
	}

	private void initSearch() {

		if (mIntermediateNodes != null) {
			// Intermediate nodes are only valid for one start node, so they are dropped before
			// each new search.
			mIntermediateNodes.clear();
		}

		PathInfoMap aPathInfos;
		LongFIFOQueue aQueue;
		// A later search reuses the previous search's path info map and queue after reset and
		// clear, instead of creating new ones; the first search gets both from the factories.
		if (mSearch != null) {
			// reset the path info memoization table
			mSearch.getPathInfoMap().reset();
			// this shouldn't really be necessary, but just in case
			mSearch.getQueue().clear();

			aPathInfos = mSearch.getPathInfoMap();
			aQueue = mSearch.getQueue();

		}
		else {
			aPathInfos = mPathInfoMapFactory.get();
			aQueue = mQueueFactory.get();

		}

		mSearch = createSearch(aPathInfos,
		                       aQueue,
		                       getNeighbors(),
		                       this::isIntermediateNode);
		mSearch.setMappings(mExecutionContext.getMappings());
	}

	private boolean isIntermediateNode(long theEndTermId) {
		return ((mIntermediateNodes != null) && mIntermediateNodes.contains(theEndTermId));
	}

	/**
	 * Turns end edges into paths lazily: each end edge is expanded into simple paths, and a path
	 * ending at an intermediate node also gets compound paths. A valid simple path is returned
	 * first, and its compound paths are drained on the following calls because the loop checks
	 * mCompoundPaths first.
	 */
	private CloseableIterator<Solution[]> constructPaths(Iterator<Solution> theEndEdges, Runnable theOnClose) {

		return new CloseableIterator.AbstractCloseableIterator<Solution[]>() {

			Iterator<Solution[]> mPaths = Collections.emptyIterator();
			CloseableIterator<Solution[]> mCompoundPaths = CloseableIterator.empty();

			@Override
			public void close() {
				theOnClose.run();
				mCompoundPaths.close();
			}

			@Override
			protected Solution[] computeNext() {
				while (!mCompoundPaths.hasNext()) {
					// Closing each exhausted compound iterator closes the child operator behind
					// it.
					mCompoundPaths.close();
					if (mPaths.hasNext()) {
						Solution[] path = mPaths.next();
						long last = path[path.length - 1].get(mEndVar);
						boolean simplePathValid = mSearch.isValidPath(path);
						// The remaining budget must be positive. For example, with mMaxLength 5
						// and a path of 2 edges, the suffix search gets a limit of 3. Compound
						// paths are built even when the simple path itself is invalid.
						if (isIntermediateNode(last) && (mMaxLength - path.length > 0)) {
							mCompoundPaths = constructCompoundPaths(path);
						}
						if (simplePathValid) {
							return path;
						}
					}
					else if (theEndEdges.hasNext()) {
						mPaths = constructPaths(theEndEdges.next());
					}
					else {
						return endOfData();
					}
				}
				return mCompoundPaths.next();
			}
		};
	}



	private CloseableIterator<Solution[]> constructCompoundPaths(Solution[] path) {
		long last = path[path.length - 1].get(mEndVar);
		CloseableIterator<Solution[]> suffixes = pathsFrom(last, mMaxLength - path.length);
		// Drops any suffix that reaches a node which the prefix's edges already end at. For a
		// prefix s→a→b, a suffix from b that passes through a is rejected.
		suffixes = CloseableIterator.filter(suffixes,
		                                    suffix -> {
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

		return CloseableIterator.transform(suffixes,
		                                   p -> {
			                                   // The compound path is the prefix edges followed by
			                                   // the suffix edges.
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
