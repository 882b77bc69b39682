/*
 * Simplifies the conditions of filter and join nodes after their children have been transformed.
 * Each condition first passes through RemoveUnusedVariables, bounded by the node's variables, and
 * then, if anything remains, through ConstantExpressionOptimization. A filter whose condition ends
 * up true or absent is replaced by its child, and one that ends up false becomes the empty plan. A
 * join's condition is cleared when true and set to the false constant when false. If testing truth
 * throws, the node is built from the builder without the new condition.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;

final class ConstantOptimization extends TransformingPlanNodeVisitor {
    @Override
    protected PlanNode transform(final FilterPlanNode theNode) {
        final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

        unaryVisit(theNode, aBuilder);

        ValueProvider aCondition = theNode.getCondition();

        aCondition = ValueProviders.apply(aCondition, new RemoveUnusedVariables(theNode.getAllVars()));

        // A null result means no condition remains; isTrue treats that as true.
        if (aCondition != null) {
            aCondition = ValueProviders.apply(aCondition, new ConstantExpressionOptimization());
        }

        try {
            if (isTrue(aCondition)) {
                // A true filter passes every row, so the already transformed child replaces the
                // filter.
                return aBuilder.getArg();
            }
            else if (isFalse(aCondition)) {
                // A false filter passes no rows, so the whole subtree becomes the empty node.
                return PlanNodes.empty();
            }

            return aBuilder.condition(aCondition).build();
        } catch (ValueProviderException theE) {
            return aBuilder.build();
        }
    }

    private boolean isConstant(final ValueProvider theCondition) {
        return theCondition instanceof ConstantValueProvider;
    }

    private boolean isTrue(final ValueProvider theCondition) throws ValueProviderException {
        // Null counts as true, which lets an emptied condition remove the filter or the join
        // condition. isFalse has no null case because it runs only after isTrue has returned
        // false, so the condition is non-null there.
        return theCondition == null
               || theCondition.equals(ValueProviders.True())
               || (isConstant(theCondition) && theCondition.isTrue());
    }

    private boolean isFalse(final ValueProvider theCondition) throws ValueProviderException {
        return theCondition.equals(ValueProviders.False())
               || (isConstant(theCondition) && !theCondition.isTrue());
    }

    @Override
    protected PlanNode transform(final JoinPlanNode theNode) {
        if (theNode.getCondition() != null) {
            final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            binaryVisit(theNode, aBuilder);

            ValueProvider aCondition = theNode.getCondition();

            aCondition = ValueProviders.apply(aCondition, new RemoveUnusedVariables(theNode.getAllVars()));

            if (aCondition != null) {
                aCondition = ValueProviders.apply(aCondition, new ConstantExpressionOptimization());
            }

            try {
                if (isTrue(aCondition)) {
                    // A null condition is the no-condition form of the join, leaving a plain join
                    // of the two children.
                    aCondition = null;
                }
                else if (isFalse(aCondition)) {
                    // Unlike a filter, the join node stays and carries the false constant as its
                    // condition.
                    aCondition = ValueProviders.False();
                }

                aBuilder.condition(aCondition);

                return aBuilder.build();
            } catch (ValueProviderException theE) {
                return aBuilder.build();
            }

        }
        else {
            return super.transform(theNode);
        }
    }
}
