/*
 * Looks for the cheapest place to put one filter inside its argument plan. It does this by walking
 * down every node the filter may be pushed below and, at each one, rebuilding the whole plan with
 * the filter moved there, then costing it. The descent keeps a parent chain and a stack of child
 * indexes, and getPlanRoot uses both to rebuild each candidate root. When a candidate beats the
 * best cost so far, it becomes mRoot and its rebuilt ancestors replace the parent chain. A union
 * stops the search: the filter is copied into both branches and each copy is pushed by a fresh
 * run.
 */
package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntStack;
import com.selrobex.drasator.plan.BaseParentAwarePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Queues;

import java.util.ArrayDeque;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will consider all possible positions to push the filter and choose the plan with the lowest cost
 */
class PushSingleFilter extends BaseParentAwarePlanNodeVisitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PushSingleFilter.class);
    /**
     * Holds the child slot taken at each binary or n-ary ancestor on the current path. Unary
     * ancestors push nothing here, so getPlanRoot reads one entry, from the top, only for each
     * binary or n-ary parent.
     */
    private final IntStack mChildIndexes = new IntStack();
    private final FilterPlanNode mFilter;
    private final OptimizationContext mOptimizationContext;
    /**
     * This is the cost of mRoot, starting at the cost of the unmoved filter. A position therefore
     * wins only when its plan is strictly cheaper.
     */
    private double mLowestCost;
    private PlanNode mRoot;
    /**
     * Holds the ancestors rebuilt by the latest getPlanRoot call, innermost first; they become the
     * parent chain when that plan wins.
     */
    private ArrayDeque<PlanNode> mReplacedParents = Queues.newArrayDeque();
    private final Predicate<PlanNode> mPushCondition;

    private PushSingleFilter(FilterPlanNode theFilter, OptimizationContext theCxt) {
        mFilter = theFilter;
        mOptimizationContext = theCxt;
        // The costed original filter is the baseline, and push returns it when no position is
        // cheaper.
        mRoot = theCxt.getCosts().costOfAll(theFilter);
        mLowestCost = mRoot.getCost();
        mPushCondition = PushFilters.getPushCondition(theFilter);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Initial plan:\n{}", PlanUtil.toString(mRoot));
        }
    }

    static PlanNode push(FilterPlanNode theFilter, OptimizationContext theCxt) {
        final PushSingleFilter aOptimizer = new PushSingleFilter(theFilter, theCxt);
        try {
            // The visitor works on the filter's argument, so the filter's current position is
            // never a candidate twice.
            theFilter.getArg().accept(aOptimizer);
        } catch (IllegalStateException e) {
            LOGGER.warn("Error during filter optimization", e);
            // Any best plan found so far is dropped, and the filter comes back exactly as it was
            // given.
            return theFilter;
        }
        return aOptimizer.mRoot;
    }

    /**
     * Binary and unary nodes with no dedicated visit are not entered, so the filter never goes
     * below them.
     */
    @Override
    protected void binaryVisit(BinaryPlanNode theNode) {

    }

    @Override
    protected void unaryVisit(UnaryPlanNode theNode) {

    }

    /**
     * Tries the slot just above the single argument, then keeps descending from there. No child
     * index is pushed, because a unary parent has only one slot.
     */
    private void unaryPush(UnaryPlanNode theNode) {
        currentParent(theNode);
        if (mPushCondition.test(theNode.getArg())) {
            considerFilterPosition(theNode.getArg());
            theNode.getArg().accept(this);
        }
        resetParent();
    }

    @Override
    public void visit(ScopeNode theNode) {
        // With assertions disabled, a scope is handled like any other n-ary node.
        assert false : "We should not call this optimizer before the join order phase";
        naryVisit(theNode);
    }

    @Override
    protected void naryVisit(NaryPlanNode theNode) {
        currentParent(theNode);
        int i = 0;
        for (PlanNode aChild : theNode.getChildNodes()) {
            // Each qualifying child is tried on its own. Its index stays on the stack only while
            // that subtree is explored, so sibling attempts never see it.
            if (mPushCondition.test(aChild)) {
                mChildIndexes.push(i);
                considerFilterPosition(aChild);
                aChild.accept(this);
                mChildIndexes.pop();
            }
            ++i;
        }
        resetParent();
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        unaryPush(theNode);
    }

    @Override
    public void visit(BindPlanNode theNode) {
        unaryPush(theNode);
    }

    @Override
    public void visit(SortPlanNode theNode) {
        unaryPush(theNode);
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        unaryPush(theNode);
    }

    private void push(PlanNode theNode, int theChildIndex) {
        mChildIndexes.push(theChildIndex);
        considerFilterPosition(theNode);
        theNode.accept(this);
        mChildIndexes.pop();
    }

    private void tryPushLeft(BinaryPlanNode theNode) {
        if (mPushCondition.test(theNode.getLeft())) {
            push(theNode.getLeft(), 0);
        }
    }

    private void tryPushRight(BinaryPlanNode theNode) {
        if (mPushCondition.test(theNode.getRight())) {
            push(theNode.getRight(), 1);
        }
    }

    @Override
    protected void visitJoin(JoinPlanNode theNode) {
        currentParent(theNode);
        // For an outer join only the left input is tried, since filtering the right input first
        // would not remove the joined rows the filter rejects.
        if (theNode.isOuter()) {
            tryPushLeft(theNode);
        } else {
            tryPushLeft(theNode);
            tryPushRight(theNode);
        }
        resetParent();
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        currentParent(theNode);
        // Only the left input is tried. The right input only decides which left rows are dropped,
        // so filtering it would change which rows survive.
        tryPushLeft(theNode);
        resetParent();
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        // ConstantOptimize may simplify each branch's copy into something that is no longer a
        // filter; only copies that are still filters get pushed further.
        final ConstantOptimize aFilterOptimizer = new ConstantOptimize();
        PlanNode aLeft = aFilterOptimizer.optimize(mFilter.toBuilder().arg(theNode.getLeft()).build(), mOptimizationContext).getPlanNode();
        PlanNode aRight = aFilterOptimizer.optimize(mFilter.toBuilder().arg(theNode.getRight()).build(), mOptimizationContext).getPlanNode();
        if (aLeft instanceof FilterPlanNode) {
            aLeft = push((FilterPlanNode)aLeft, mOptimizationContext);
        }
        if (aRight instanceof FilterPlanNode) {
            aRight = push((FilterPlanNode)aRight, mOptimizationContext);
        }
        // mRoot is set directly without comparing costs, and nothing below the union is visited by
        // this instance.
        mRoot = getPlanRoot(theNode.toBuilder().left(aLeft).right(aRight).build());
    }

    @Override
    public void visit(ReasoningPlanNode theNode) {
        // The filter is never moved below a Canonicalize reasoning node.
        if (theNode.getReasoningOpType() != ReasoningOperatorType.Canonicalize) {
            unaryPush(theNode);
        }
    }

    /**
     * Construct the whole plan with the given plan node at the current location
     */
    private PlanNode getPlanRoot(PlanNode theNewNode) {
        PlanNode aCurrent = theNewNode;
        // Parents are walked innermost first, while indexes are read from the top of the stack
        // down, so each binary or n-ary parent is paired with the slot the descent took through
        // it.
        int i = mChildIndexes.size() - 1;
        mReplacedParents.clear();
        // This will walk through the saved parents and reconstruct the new parent pipeline
        for (PlanNode aParent : mParentNodes) {
            if (aParent instanceof UnaryPlanNode) {
                // For example, suppose the chain is a Join entered through slot 1 and then a Bind.
                // A filter F over X gives Join(left, F(X)) at this step, then Bind(Join(left,
                // F(X))), which is the new root.
                aCurrent = ((UnaryPlanNode)aParent).toBuilder().arg(aCurrent).build();
            } else if (aParent instanceof BinaryPlanNode) {
                BinaryPlanNodeBuilder<?> aBuilder = ((BinaryPlanNode)aParent).toBuilder();
                final int aChildIndex = mChildIndexes.get(i);
                // An index other than 0 or 1 leaves the builder unchanged, so that parent is
                // rebuilt with its old children.
                if (aChildIndex == 0) {
                    aBuilder = aBuilder.left(aCurrent);
                } else if (aChildIndex == 1) {
                    aBuilder = aBuilder.right(aCurrent);
                }
                aCurrent = aBuilder.build();
                --i;
            } else if (aParent instanceof NaryPlanNode) {
                NaryPlanNode.NaryPlanNodeBuilder<?> aBuilder = (NaryPlanNode.NaryPlanNodeBuilder<?>)aParent.toBuilder();
                final int aChildIndex = mChildIndexes.get(i);
                aCurrent = aBuilder
                    .children(Iterables.transform(((NaryPlanNode)aParent).getChildNodes(), replaceNthChild(aChildIndex, aCurrent)))
                    .build();
                --i;
            }
            // Each rebuilt ancestor is recorded so that a winning candidate can become the new
            // parent chain.
            mReplacedParents.add(aCurrent);
        }
        return aCurrent;
    }

    /**
     * The function counts the elements it sees and swaps out only the one at theChildIndex. For
     * example, with index 1, children [a, b, c] become [a, theChild, c].
     */
    private Function<PlanNode, PlanNode> replaceNthChild(final int theChildIndex, final PlanNode theChild) {
        return new Function<PlanNode, PlanNode>() {
            int mIndex = 0;
            @Override
            public PlanNode apply(PlanNode thePlanNode) {
                return mIndex++ == theChildIndex ? theChild : thePlanNode;
            }
        };
    }

    private void considerFilterPosition(PlanNode theFilterArg) {
        // The new filter keeps only mFilter's constraint, placed on theFilterArg.
        PlanNode aRoot = getPlanRoot(PlanNodes.filter(mFilter.getConstraint(), theFilterArg));
        aRoot = mOptimizationContext.getCosts().costOfAll(aRoot);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Considered plan:\n{}", PlanUtil.toString(aRoot));
        }
        // The comparison is strict, so on a tie the earlier, shallower position is kept.
        if (mLowestCost > aRoot.getCost()) {
            mRoot = aRoot;
            mLowestCost = aRoot.getCost();
            // Later, deeper candidates are rebuilt from the ancestors of the current best plan
            // rather than from the original ones.
            replaceParents();
            LOGGER.trace("This is new best plan");
        }
    }

    private void replaceParents() {
        mParentNodes.clear();
        mParentNodes = mReplacedParents;
        mReplacedParents = Queues.newArrayDeque();
    }
}
