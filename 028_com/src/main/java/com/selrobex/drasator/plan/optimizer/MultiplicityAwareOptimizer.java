/*
 * Rewrites a plan while tracking, in the shared flag mStrictMultiplicity, whether value
 * multiplicity matters to the rewriting. Distinct and reduced nodes, slices of one row and groups
 * whose aggregates are all distinct relax the flag to false for their subtree. Binds that use
 * zero-argument functions and EXISTS expressions force it to true. Each change is scoped: the
 * previous value is restored in a finally block after the subtree is transformed, so settings nest
 * and unwind correctly.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;

/**
 * Implementation for {@link PlanNodeOptimizer} that takes into account values multiplicity for its transformations.
 */
abstract class MultiplicityAwareOptimizer extends OptimizingVisitor {
    /**
     * Starts true. It changes only for the duration of a subtree transform made by setMultiplicity
     * or transformExists.
     */
    boolean mStrictMultiplicity = true;

    protected MultiplicityAwareOptimizer() {
        super();
    }

    protected MultiplicityAwareOptimizer(Flag flag) {
        super(flag);
    }

    /**
     * Transforms theNode through unaryTransform with the flag set to theValue. The previous value
     * is restored even if the transform throws.
     */
    PlanNode setMultiplicity(UnaryPlanNode theNode, boolean theValue) {
        boolean previous = mStrictMultiplicity;
        mStrictMultiplicity = theValue;
        try {
            return unaryTransform(theNode);
        } finally {
            mStrictMultiplicity = previous;
        }
    }

    @Override
    protected PlanNode transform(DistinctPlanNode theNode) {
        return setMultiplicity(theNode, false);
    }

    @Override
    protected PlanNode transform(ReducedPlanNode theNode) {
        return setMultiplicity(theNode, false);
    }

    @Override
    protected PlanNode transform(GroupPlanNode theNode) {
        // Starts true, so a group with no aggregates counts as all-distinct and its subtree gets
        // false. COUNT(DISTINCT x) alone also gives false, while a wildcard argument or any
        // non-distinct aggregate gives true.
        boolean allDistinct = true;
        for (Aggregate aggregate : theNode.getAggregates().values()) {
            allDistinct &= aggregate.isDistinct() && !Expressions.isWildcard(aggregate.getArg());
        }
        return setMultiplicity(theNode, !allDistinct);
    }

    @Override
    protected PlanNode transform(SlicePlanNode theNode) {
        // Only a limit of 1 with an offset of zero or less relaxes the flag. For example, limit 1
        // with offset 2 falls through to the default transform and leaves the flag unchanged.
        if (theNode.getLimit() == 1 && theNode.getOffset() <= 0) {
            return setMultiplicity(theNode, false);
        }
        return super.transform(theNode);
    }

    @Override
    protected PlanNode transform(BindPlanNode theNode) {
        // A zero-argument function in any binding forces strict multiplicity for everything below
        // this node.
        if (theNode.getBindings().values().stream().anyMatch(PlanUtil::containsZeroArgFunction)) {
            return setMultiplicity(theNode, true);
        }
        return super.transform(theNode);
    }

    @Override
    protected Expression transformExists(Expression theExpression) {
        boolean previous = mStrictMultiplicity;
        // Inside an EXISTS expression the flag is forced to true whatever the enclosing node set,
        // and the outer value is restored afterwards.
        mStrictMultiplicity = true;
        try {
            return super.transformExists(theExpression);
        } finally {
            mStrictMultiplicity = previous;
        }
    }
}
