/*
 * Computes the transitive closure of a path expression whose start and end are both variables,
 * with each result a pair of nodes. A sorted iterator over the path's direct results drives the
 * output. Each new pair it or a later step yields is recorded in mVisited and, unless both ends
 * are equal, queued. Before the sorted iterator advances again, every queued pair (x, y) is
 * expanded by evaluating the path from y with the sort variable bound to x. This yields pairs
 * reachable in one more step, which are filtered and queued in the same way.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloseables;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;

import org.openrdf.model.Value;

final class PropertyPathAllVarsOp extends AbstractPropertyPathOperator {

	/**
	 * Keeps track of the visited edges.
	 */
	private Set<UnaryCount> mVisited;
	/**
	 * Queue of edges not yet examined
	 */
	private Queue<UnaryCount> mQueue = Queues.newArrayDeque();

	/**
	 * Iterator over the unexpanded path's results in the operator's sort order; null until the
	 * first computeNext and again after a reset.
	 */
	private SortedPathResultIterator mSortedOp;
	/**
	 * Results of the step for the most recently polled edge; starts as an empty iterator so
	 * computeNext falls through to the queue or the sorted iterator.
	 */
	private Iterator<Solution> mChildOp = ImmutableSet.<Solution> of().iterator();

	/**
	 * The attribute to use to keep the path results in sorted order.
	 */
	private final int mSortVar;
	/**
	 * The var that is not being sorted on.
	 */
	private final int mOtherVar;

	/**
	 * Plan for a step, optimized once with the first edge's end node as a constant; later steps
	 * swap that constant out instead of re-optimizing.
	 */
	private PlanNode mOptimizedPath = null;
	private Value mCachedSortVarConstant = null;

	PropertyPathAllVarsOp(final ExecutionContext theIndex, PlanNode thePathExpr, final long theMinLength,
	                      final QueryTerm thePathStart, final QueryTerm thePathEnd, final QueryTerm theContext,
	                      final QueryDataset theQueryDataset, final QueryDataset.Scope thePathScope,
	                      final SortType theSortType, final PlanVarInfo theInfo) {

		// Starts with a fresh visited set; the other constructor lets the caller supply one.
		this(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theQueryDataset, thePathScope, theSortType, theInfo, Sets.<UnaryCount>newHashSet());
	}

	PropertyPathAllVarsOp(final ExecutionContext theIndex, PlanNode thePathExpr, final long theMinLength,
	                      final QueryTerm thePathStart, final QueryTerm thePathEnd, final QueryTerm theContext,
	                      final QueryDataset theQueryDataset, final QueryDataset.Scope thePathScope,
	                      final SortType theSortType, final PlanVarInfo theInfo, final Set<UnaryCount> theVisited) {
		super(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theQueryDataset, thePathScope, theSortType, theInfo);

		Preconditions.checkArgument(!thePathStart.isConstant() && !thePathEnd.isConstant(),
		                            "No constants expected: {%s, %s}", thePathStart, thePathEnd);
		// A minimum length of 1 means every direct edge is itself a result, so the sorted scan can
		// return the path's own results unchanged.
		Preconditions.checkArgument(theMinLength == 1L, "Min length should be 1: %d", theMinLength);
		Preconditions.checkArgument(thePathExpr.getSortType().isFixed(), "Path node sort type %s should be fixed to a single value", thePathExpr.getSortType());
		Preconditions.checkArgument(theSortType.getSortKeys().size() <= 1, "Sort type %s should be fixed to a single value", theSortType.toString());
		// If a sort is requested, it must use the same key as the path node so the output can
		// follow the path's own order.
		Preconditions.checkArgument(!theSortType.isSorted() || (theSortType.getSingleSortKey() == thePathExpr.getSortType().getSingleSortKey()), "Invalid sort type: %s != %s", theSortType, thePathExpr.getSortType());

		LOGGER.debug("Sort type: {}", theSortType);

		// The sort order also determines the forward direction.  When unsorted, the path start is used.
		final boolean aForward = !theSortType.isSorted() || theSortType.getSingleSortKey() == thePathStart.getName();

		// The attribute we're sorting on, based on the direction of the path
		mSortVar = (aForward ? thePathStart : thePathEnd).getName();

		// The other attribute, not the one we're sorting on
		mOtherVar = (aForward ? thePathEnd : thePathStart).getName();

		// The set is kept by reference, so entries added here are visible through the caller's
		// set.
		mVisited = theVisited;
	}

	@Override
	public void close() throws OperatorException {
		super.close();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Visited: {}", mVisited == null ? "-1" : mVisited.size());
		}
		// After close the visited set and queue are dropped, so this operator is not used again.
		mVisited = null;
		mQueue = null;
		AutoCloseables.close(mSortedOp, mChildOp);
	}

	@Override
	protected Solution computeNext() throws OperatorException {

		checkCanceled();

		if (mSortedOp == null) {

			mSortedOp = new SortedPathResultIterator(createOpWithoutOptimization(getPath()));

			if (getSortType().isSorted()) {
				if (getSortType().getSingleSortKey() != mSortedOp.getSortType().getSingleSortKey()) {
					throw new IllegalStateException("Path expression not sorted: " + getSortType() + " != " + mSortedOp.getSortType());
				}
			}
		}

		// Pending expansions are drained before the sorted iterator moves on, so results for one
		// sort value come out together. Example: a->b from the scan queues (a,b); the next call
		// runs the step from b, giving a->c, which queues (a,c) in turn.
		while (!mChildOp.hasNext()) {
			if (mQueue.isEmpty()) {
				// When both the queue and the sorted iterator are exhausted, endOfData ends the
				// whole operator.
				final Solution aNext = mSortedOp.hasNext() ? mSortedOp.next() : endOfData();
				return aNext;
			} else {

				final UnaryCount aPair = mQueue.poll();
				final Operator aOp = createOperatorForNextStep(aPair);
				// Each edge gets its own operator, so the previous step's operator is closed
				// before being replaced.
				AutoCloseables.close(mChildOp);
				mChildOp = new PathResultIterator(aOp);
			}
		}

		final Solution aNext = (mChildOp.hasNext() ? mChildOp.next() : endOfData());

		return aNext;
	}

	private Operator createOperatorForNextStep(UnaryCount theNextEdge) {

		PlanNode aPathNode = mOptimizedPath == null ? getPath() : mOptimizedPath;

		final MappingDictionary aDict = getMappings();

		final Value aValueX = aDict.getValue(theNextEdge.getX());
		// The pair stores the reached node in the count slot; it becomes the constant the next
		// step starts from.
		final Value aValueY = aDict.getValue(theNextEdge.getCount());

		if (mOptimizedPath == null) {

			// There is no optimized path yet, so replace the sort variable with a constant, without inserting a bind
			aPathNode = PlanNodeVarReplacer.create().insertBind(false).var(mSortVar, Expressions.constant(aValueY, theNextEdge.getCount())).replace(aPathNode);
			final OptimizationResult aResult = optimize(aPathNode, mRootVarInfo);

			// Reset the path node to the result of the optimization.  Do the optimization once, use it for the subsequent steps
			aPathNode = aResult.getPlanNode();
			mOptimizedPath = aPathNode;

			// Record the value used as the constant
			mCachedSortVarConstant = aValueY;

			// Bind the sort variable to the start of the edge
			aPathNode = PlanNodes.bind().bindTo(mSortVar, Expressions.constant(aValueX, theNextEdge.getX())).arg(aPathNode).build();

		} else {

			// The cached plan still holds the first edge's end node as a constant; swapping it for
			// this edge's end reuses the optimization for each later step.
			aPathNode = PlanNodeVarReplacer.create()
			                               .constant(mCachedSortVarConstant, Expressions.constant(aValueY, theNextEdge.getCount()))
			                               .replace(aPathNode);
			aPathNode = PlanNodes.bind().bindTo(mSortVar, Expressions.constant(aValueX, theNextEdge.getX())).arg(aPathNode).build();
		}

		return translate(aPathNode, mRootVarInfo);
	}

	@Override
	public Solution computeSkipTo(final Solution theSoln) throws OperatorException {

		Solution aNext = computeNext();

		if (aNext == null) {
			return endOfData();
		}

		final Comparator<Solution> aComparator = comparator();

		// If the next result sorts before the target, pending steps and the open child are
		// discarded and the sorted scan jumps directly to the target; visited filtering still
		// applies there.
		if (aComparator.compare(aNext, theSoln) < 0) {
			mQueue.clear();
			AutoCloseables.close(mChildOp);
			mChildOp = ImmutableSet.<Solution> of().iterator();

			aNext = mSortedOp.skipTo(theSoln);
		}

		return aNext == null ? endOfData() : aNext;
	}

	protected void performReset() throws OperatorException {
		// Drop the current iteration state; the sorted iterator is recreated on the next call
		AutoCloseables.close(mSortedOp, mChildOp);
		// Nulling the sorted iterator makes computeNext rebuild it from the unoptimized path.
		mSortedOp = null;

		mChildOp = ImmutableSet.<Solution> of().iterator();

		mVisited.clear();
		mQueue.clear();

		// The cached plan and constant are tied to the first expanded edge, so both are cleared
		// for the next round.
		mOptimizedPath = null;
		mCachedSortVarConstant = null;
	}

	/**
	 * Wraps an operator's results, drops pairs already seen and queues newly seen ones for
	 * expansion.
	 */
	private class PathResultIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {
		protected final Operator mResultOp;

		protected PathResultIterator(final Operator theOp) {
			mResultOp = theOp;
		}

		@Override
		public void close() throws RuntimeException {
			mResultOp.close();
		}

		@Override
		protected Solution computeNext() throws OperatorException {
			Solution aSoln = mResultOp.hasNext() ? mResultOp.next() : endOfData();
			return nextNotVisited(aSoln);
		}

		public Solution nextNotVisited(Solution aSoln) throws OperatorException {
			while (aSoln != null) {
				// The pair key is (sort var value, other var value); -1 fills an unused slot, so
				// pairs match only on their two nodes.
				final UnaryCount aPair = UnaryCounts.create(aSoln.get(mSortVar), aSoln.get(mOtherVar), -1L);

				if (!mVisited.add(aPair)) {
					aSoln = mResultOp.hasNext() ? mResultOp.next() : endOfData();
				} else {
					// A pair whose ends are equal is recorded but not queued, since expanding it
					// would evaluate the path from its own start again.
					if (aPair.getX() != aPair.getCount()) {
						mQueue.offer(aPair);
					}
					break;
				}
			}
			return aSoln;
		}

		@Override
		public SortType getSortType() {
			return mResultOp.getSortType();
		}
	}

	private class SortedPathResultIterator extends PathResultIterator {
		private SortedPathResultIterator(final Operator theOp) {
			super(theOp);
		}

		public Solution skipTo(final Solution theSoln) throws OperatorException {
			// Skipping goes straight to the wrapped operator, and the result then passes through
			// the same visited filter as a normal next.
			Solution aSoln = (Solution) mResultOp.skipTo(theSoln);

			return nextNotVisited(aSoln);
		}
	}
}
