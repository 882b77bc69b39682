/*
 * Pushes one filter as far down its argument plan as the push condition allows, with no cost
 * comparison. Each transform returns the subtree with the filter placed inside it. pushIfPossible
 * either descends into a child or returns null, and on null the caller puts the filter on itself
 * through placeFilterOn. Inner joins, n-ary joins, scopes and unions can receive the filter in
 * several children, so the constraint can end up copied into more than one branch.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Predicate;

/**
 * Always push filter to the deepest position
 */
final class PushSingleFilterAggressively extends TransformingPlanNodeVisitor {
    private final FilterPlanNode mFilter;
    private final OptimizationContext mOptimizationContext;
    /**
     * Decides whether the filter may go below a given node.
     */
    private final Predicate<PlanNode> mPushCondition;

    private PushSingleFilterAggressively(FilterPlanNode theFilter, OptimizationContext theCxt) {
        mFilter = theFilter;
        mOptimizationContext = theCxt;
        mPushCondition = PushFilters.getPushCondition(theFilter);
    }

    static PlanNode push(FilterPlanNode theFilter, OptimizationContext theCxt) {
        final PushSingleFilterAggressively aOptimizer = new PushSingleFilterAggressively(theFilter, theCxt);
        // The filter node itself is dropped; only placeFilterOn calls, somewhere in the result,
        // bring the constraint back.
        theFilter.getArg().accept(aOptimizer);
        return aOptimizer.getNode();
    }

    @Override
    protected PlanNode defaultTransform(PlanNode theNode) {
        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode binaryTransform(BinaryPlanNode theNode) {
        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(GroupPlanNode theNode) {
        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(ReasoningPlanNode theNode) {
        // A Canonicalize reasoning node stops the push; any other reasoning node is passed through
        // like a unary node.
        return theNode.getReasoningOpType() == ReasoningOperatorType.Canonicalize
             ? placeFilterOn(theNode) : unaryTransform(theNode);
    }

    @Override
    protected PlanNode transform(MinusPlanNode theNode) {
        // Only the left input of a minus can take the filter, because filtering the right input
        // would change which left rows are removed.
        PlanNode aLeft = pushIfPossible(theNode.getLeft());
        return aLeft != null
               ? theNode.toBuilder().left(aLeft).build()
               : placeFilterOn(theNode);
    }

    @Override
    protected PlanNode unaryTransform(UnaryPlanNode theNode) {
        // Recurses into the argument when allowed; otherwise the filter stays directly above this
        // node.
        PlanNode aArg = pushIfPossible(theNode.getArg());
        return aArg != null ? theNode.toBuilder().arg(aArg).build() : placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        // The left input is tried first for both kinds of join. For an outer join, a failed left
        // push means the filter wraps the whole join.
        PlanNode aLeft = pushIfPossible(theNode.getLeft());
        if (theNode.isOuter()) {
            if (aLeft != null) {
                return theNode.toBuilder()
                              .left(aLeft)
                              .build();
            }
        } else {
            PlanNode aRight = pushIfPossible(theNode.getRight());
            // If both inputs pass, each gets its own copy of the filter. An input that fails keeps
            // its original subtree.
            if (aLeft != null || aRight != null) {
                return theNode.toBuilder()
                              .left(aLeft != null ? aLeft : theNode.getLeft())
                              .right(aRight != null ? aRight : theNode.getRight())
                              .build();
            }
        }

        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode naryTransform(NaryPlanNode theNode) {
        // Only n-ary joins and scopes spread the filter into their children; other n-ary nodes go
        // to the inherited handling.
        if (!(theNode instanceof NaryJoinPlanNode) && !(theNode instanceof ScopeNode)) {
            return super.naryTransform(theNode);
        }
        List<PlanNode> aChildren = Lists.newArrayListWithExpectedSize(theNode.getChildNodes().size());
        boolean aPushed = false;
        for (PlanNode aChild : theNode.getChildNodes()) {
            if (mPushCondition.test(aChild)) {
                // Every qualifying child gets its own copy of the filter. The filter is placed on
                // the n-ary node itself only when no child qualifies.
                aChildren.add(transform(aChild, this));
                aPushed = true;
            } else {
                aChildren.add(aChild);
            }
        }
        return aPushed ? theNode.toBuilder().children(aChildren).build() : placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(ScopeNode theNode) {
        return naryTransform(theNode);
    }

    @Override
    protected PlanNode transform(UnionPlanNode theNode) {
        final ConstantOptimize aFilterOptimizer = new ConstantOptimize();
        // ConstantOptimize may turn a branch's copy into a non-filter plan; only results that are
        // still filters are pushed deeper by a fresh run.
        PlanNode aLeft = aFilterOptimizer.optimize(mFilter.toBuilder().arg(theNode.getLeft()).build(), mOptimizationContext).getPlanNode();
        PlanNode aRight = aFilterOptimizer.optimize(mFilter.toBuilder().arg(theNode.getRight()).build(), mOptimizationContext).getPlanNode();
        if (aLeft instanceof FilterPlanNode) {
            aLeft = push((FilterPlanNode)aLeft, mOptimizationContext);
        }
        if (aRight instanceof FilterPlanNode) {
            aRight = push((FilterPlanNode)aRight, mOptimizationContext);
        }
        return theNode.toBuilder().left(aLeft).right(aRight).build();
    }

    @Override
    protected PlanNode transform(ServicePlanNode theNode) {
        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(FilterPlanNode theNode) {
        // Only the Exists that find returns is handled, and only if its subplan passes the push
        // condition. In that case the pushed filter is also moved into that subplan.
        Expression aConstraint = theNode.getConstraint().copy();
        FindResult<Exists> aFindExists = Expressions.find(aConstraint, e -> e instanceof Exists);
        if (aFindExists.isFound() && mPushCondition.test(aFindExists.get().getNode())) {
            PlanNode aOptimized = transform(aFindExists.get().getNode(), this);
            Exists aNewExists = Expressions.exists(aOptimized);
            if (aFindExists.getParent() == null) {
                // With no parent, the Exists is the whole constraint, so it is replaced outright.
                aConstraint = aNewExists;
            } else {
                aFindExists.getParent().replaceArg(aFindExists.get(), aNewExists);
            }
            // After the Exists is rewritten, the filter keeps going below this filter node as for
            // any unary node.
            return unaryTransform(theNode.toBuilder().constraint(aConstraint).build());
        } else {
            return unaryTransform(theNode);
        }
    }

    private PlanNode placeFilterOn(PlanNode theNode) {
        return PlanNodes.filter(mFilter.getConstraint(), theNode);
    }

    private PlanNode pushIfPossible(PlanNode theNode) {
        // A null result tells the caller it must place the filter on itself.
        if (mPushCondition.test(theNode)) {
            return transform(theNode, this);
        } else {
            return null;
        }
    }
}
