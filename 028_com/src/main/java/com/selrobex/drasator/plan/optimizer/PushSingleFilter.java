/*
 * Finds the cheapest place in the plan below a filter's argument to reattach that filter's
 * constraint, judged by the estimated cost of the whole rebuilt plan. The visitor walks down from
 * the argument, entering a child only when mPushCondition holds for it; joins and minus use their
 * left side (inner joins also their right), and n-ary nodes use each qualifying child. At each
 * such child, considerFilterPosition wraps the child in the filter and getPlanRoot rebuilds the
 * ancestors above it, using the parent chain and mChildIndexes. It then costs the result and keeps
 * it in mRoot when it is cheaper. Unions are handled by pushing a separate copy of the filter into
 * each branch.
 */
package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntStack;
import com.selrobex.drasator.plan.BaseParentAwarePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Queues;

import java.util.ArrayDeque;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pushes a single filter to the position in the plan with the lowest estimated cost.
 *
 */
class PushSingleFilter extends BaseParentAwarePlanNodeVisitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(PushSingleFilter.class);

	/**
	 * Stack of the child positions taken on the way down, one entry per binary or n-ary ancestor
	 * (0 = left, 1 = right, or the position in an n-ary child list); unary ancestors add no entry.
	 */
	private final IntStack mChildIndexes = new IntStack();

	private final FilterPlanNode mFilter;

	private final OptimizationContext mOptimizationContext;

	/**
	 * Cost of mRoot; a candidate plan replaces mRoot only when it is strictly cheaper.
	 */
	private double mLowestCost;

	/**
	 * Best plan found so far; it starts as the fully costed original filter, so the filter stays
	 * where it is when no position is cheaper.
	 */
	private PlanNode mRoot;

	/**
	 * Ancestors rebuilt by the latest getPlanRoot call, in the order it builds them; they become
	 * the parent chain when that candidate wins.
	 */
	private ArrayDeque<PlanNode> mReplacedParents =  Queues.newArrayDeque();

	private final Predicate<PlanNode> mPushCondition;

	private PushSingleFilter(final FilterPlanNode theFilter, final OptimizationContext theCxt) {
		super();
		mFilter = theFilter;
		mOptimizationContext = theCxt;
		// The original placement is costed first, so later candidates have a baseline to compare
		// against.
		mRoot = theCxt.getCosts().costOfAll(theFilter);
		mLowestCost = mRoot.getCost();
		mPushCondition = PushFilters.getPushCondition(theFilter);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Initial plan:\n{}",
				          PlanUtil.toString(mRoot));
		}
	}

	static PlanNode push(final FilterPlanNode theFilter, final OptimizationContext theCxt) {

		PushSingleFilter aOptimizer = new PushSingleFilter(theFilter, theCxt);

		// Starting at the argument, not the filter, means the filter node itself is never among
		// the parents, so each rebuilt plan holds the constraint exactly once, at its new
		// position.
		try {
			theFilter.getArg().accept(aOptimizer);
		}
		catch (IllegalStateException theE) {
			LOGGER.warn("Error during filter optimization", theE);
			return theFilter;
		}

		return aOptimizer.mRoot;
	}

	@Override
	protected void binaryVisit(final BinaryPlanNode theNode) {
		// do nothing; the filter is not pushed below other binary nodes
	}

	@Override
	protected void unaryVisit(final UnaryPlanNode theNode) {
		// do nothing; the filter is not pushed below other unary nodes
	}

	/**
	 * The arg is both a candidate position and the next place to descend; if its assured variables
	 * do not cover the filter, neither happens and the filter stays above this node.
	 */
	private void unaryPush(final UnaryPlanNode theNode) {
		currentParent(theNode);
		if (mPushCondition.test(theNode.getArg())) {
			considerFilterPosition(theNode.getArg());
			theNode.getArg()
				.accept(this);
		}
		resetParent();
	}

	@Override
	public void visit(final ScopeNode theNode) {
		assert false : "We should not call this optimizer before the join order phase";
		// With assertions disabled, a scope is treated like any other n-ary node.
		naryVisit(theNode);
	}

	@Override
	protected void naryVisit(final NaryPlanNode theNode) {

		currentParent(theNode);

		// i counts every child, including skipped ones, so the index pushed matches the child's
		// real position in getChildNodes for replaceNthChild.
		int i = 0;
		for (PlanNode aChild : theNode.getChildNodes()) {
			if (mPushCondition.test(aChild)) {
				mChildIndexes.push(i);

				considerFilterPosition(aChild);
				aChild.accept(this);

				mChildIndexes.pop();
			}
			i++;
		}

		resetParent();
	}

	@Override
	public void visit(final FilterPlanNode theNode) {
		unaryPush(theNode);
	}

	@Override
	public void visit(final BindPlanNode theNode) {
		unaryPush(theNode);
	}

	@Override
	public void visit(final UnnestPlanNode theNode) {
		unaryPush(theNode);
	}

	@Override
	public void visit(final SortPlanNode theNode) {
		unaryPush(theNode);
	}

	@Override
	public void visit(final ServiceJoinPlanNode theNode) {
		unaryPush(theNode);
	}

	@Override
	public void visit(final DistinctPlanNode theNode) {
		unaryPush(theNode);
	}

	@Override
	public void visit(final ProjectionPlanNode theNode) {
		unaryPush(theNode);
	}

	private void push(final PlanNode theNode, final int theChildIndex) {
		mChildIndexes.push(theChildIndex);
		considerFilterPosition(theNode);
		theNode.accept(this);
		mChildIndexes.pop();
	}

	private void tryPushLeft(final BinaryPlanNode theNode) {
		if (mPushCondition.test(theNode.getLeft())) {
			push(theNode.getLeft(),
				 0);
		}
	}

	private void tryPushRight(final BinaryPlanNode theNode) {
		if (mPushCondition.test(theNode.getRight())) {
			push(theNode.getRight(),
				 1);
		}
	}

	@Override
	protected void visitJoin(final JoinPlanNode theNode) {
		currentParent(theNode);

		// Only the left side of an outer join is a candidate; for inner joins the left is tried
		// before the right.
		if (theNode.isOuter()) {
			tryPushLeft(theNode);
		}
		else {
			tryPushLeft(theNode);
			tryPushRight(theNode);
		}

		resetParent();
	}

	@Override
	public void visit(final MinusPlanNode theNode) {
		currentParent(theNode);

		// Only the left side of a minus is a candidate.
		tryPushLeft(theNode);

		resetParent();
	}

	@Override
	public void visit(final UnionPlanNode theNode) {
		// Instead of picking one position, the filter is copied onto each branch. Each copy is
		// simplified by ConstantOptimize, and if it is still a filter it is pushed again by a
		// fresh PushSingleFilter, so each branch gets its own cheapest spot.
		ConstantOptimize aFilterOptimizer = new ConstantOptimize();
		PlanNode aLeft = aFilterOptimizer.optimize(mFilter.toBuilder()
		                                                  .arg(theNode.getLeft())
		                                                  .build(),
		                                           mOptimizationContext)
		                                 .getPlanNode();
		PlanNode aRight = aFilterOptimizer.optimize(mFilter.toBuilder()
		                                                   .arg(theNode.getRight())
		                                                   .build(),
		                                            mOptimizationContext)
		                                  .getPlanNode();

		if (aLeft instanceof FilterPlanNode) {
			aLeft = push((FilterPlanNode) aLeft,
			             mOptimizationContext);
		}
		if (aRight instanceof FilterPlanNode) {
			aRight = push((FilterPlanNode) aRight,
			              mOptimizationContext);
		}

		// The union with filtered branches becomes mRoot directly, with no cost comparison and no
		// change to mLowestCost, and the descent stops here.
		mRoot = getPlanRoot(theNode.toBuilder()
		                           .left(aLeft)
		                           .right(aRight)
		                           .build());
	}

	@Override
	public void visit(final ReasoningPlanNode theNode) {
		// filters are not pushed below canonicalize nodes
		if (theNode.getReasoningOpType() != ReasoningOperatorType.Canonicalize) {
			unaryPush(theNode);
		}
	}

	private PlanNode getPlanRoot(final PlanNode theNewNode) {

		PlanNode aCurrent = theNewNode;
		// Rebuilds the path from the new node up to the top. Each parent is paired with a child
		// index popped conceptually from the top of mChildIndexes downward, so the parents are
		// expected nearest-first. Example: parents [inner join J reached through its right side
		// (index 1), projection P] and stack [1] give J.right(new), then P.arg(J').
		int i = mChildIndexes.size() - 1;
		mReplacedParents.clear();

		for (PlanNode aParent : mParentNodes) {
			if (aParent instanceof UnaryPlanNode) {
				aCurrent = ((UnaryPlanNode) aParent).toBuilder()
				                                    .arg(aCurrent)
				                                    .build();
			}
			else if (aParent instanceof BinaryPlanNode) {
				BinaryPlanNodeBuilder<?> aBuilder = ((BinaryPlanNode) aParent).toBuilder();
				int aChildIndex = mChildIndexes.get(i);
				if (aChildIndex == 0) {
					aBuilder = aBuilder.left(aCurrent);
				}
				else if (aChildIndex == 1) {
					aBuilder = aBuilder.right(aCurrent);
				}
				aCurrent = aBuilder.build();
				i--;
			}
			else if (aParent instanceof NaryPlanNode) {
				// N-ary parents get a copy of their child list with only the child at the recorded
				// position replaced.
				NaryPlanNode.NaryPlanNodeBuilder<?> aBuilder = (NaryPlanNode.NaryPlanNodeBuilder) aParent.toBuilder();
				int aChildIndex = mChildIndexes.get(i);
				aCurrent = aBuilder.children(Iterables.transform(((NaryPlanNode) aParent).getChildNodes(), replaceNthChild(aChildIndex, aCurrent)))
				                   .build();
				i--;
			}
			// Each rebuilt ancestor is recorded so replaceParents can adopt it if this candidate
			// wins.
			mReplacedParents.add(aCurrent);
		}
		return aCurrent;
	}

	/**
	 * Counts calls to find the position to swap: with index 2 over [A, B, C, D] it yields [A, B,
	 * X, D].
	 */
	private Function<PlanNode, PlanNode> replaceNthChild(final int theChildIndex, final PlanNode theChild) {
		return new Function<PlanNode, PlanNode>() {
			int mIndex = 0;

			@Override
			public PlanNode apply(final PlanNode thePlanNode) {
				return mIndex++ == theChildIndex ? theChild : thePlanNode;
			}
		};
	}

	private void considerFilterPosition(final PlanNode theFilterArg) {

		// Puts a fresh filter with the same constraint directly over the candidate, rebuilds every
		// ancestor, then costs the whole tree so candidates at different depths can be compared.
		PlanNode aRoot = getPlanRoot(PlanNodes.filter(mFilter.getConstraint(),
		                                                theFilterArg));

		aRoot = mOptimizationContext.getCosts().costOfAll(aRoot);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Considered plan:\n{}",
						PlanUtil.toString(aRoot));
		}

		// The comparison is strict, so on a tie the higher position found first is kept; e.g.
		// baseline 100, candidate 80 wins, and a later candidate at 80 does not.
		if (mLowestCost > aRoot.getCost()) {
			mRoot = aRoot;
			mLowestCost = aRoot.getCost();
			replaceParents();
			LOGGER.trace("This is new best plan");
		}
	}

	/**
	 * After a win, the rebuilt ancestors replace the parent chain, so later candidates deeper in
	 * the tree are built on top of the winning plan's ancestors.
	 */
	private void replaceParents() {
		mParentNodes.clear();
		mParentNodes = mReplacedParents;
		mReplacedParents = Queues.newArrayDeque();
	}
}
