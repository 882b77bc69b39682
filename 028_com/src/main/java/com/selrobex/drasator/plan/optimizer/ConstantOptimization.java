/*
 * Simplifies filter and join constraints that reduce to constants. One flag, shared by every node
 * this visitor transforms and never reset, records whether any constant-specific change happened.
 * For each node the children are transformed first. The node's constraint is then stripped of
 * variables the node lacks and constant-folded, with constant counts compared before and after
 * each step. A filter whose condition ends up true is replaced by its child, and one that is false
 * or a type error by an empty node; a join's true condition is dropped and a false one becomes the
 * false constant.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.CountConstants;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.ConstantExpression;

/**
 * An algebraic plan optimizer that will simplify constant expressions.
 * <p/>
 * Filter and join conditions consisting of constants are reduced to {@link Expressions#True() true} or
 * {@link Expressions#False() false} and the plan is simplified accordingly.
 */
final class ConstantOptimization  extends OptimizingVisitor {

    private boolean mConstantSpecificTransformation = false;

    @Override
    protected PlanNode transform(final FilterPlanNode theNode) {

        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
        this.unaryVisit(theNode, aBuilder);

        Expression aCondition = theNode.getConstraint();
        int aConstantCount = CountConstants.numConstants(aCondition);
        // Removing variables the node does not have can leave no condition at all. That null is
        // counted as a change and later treated as true by isTrue.
        aCondition = Expressions.apply(aCondition, new RemoveUnusedVariables(theNode.getAllVars()));
        if (aCondition != null) {
            int aUpdatedCount = CountConstants.numConstants(aCondition);
            ConstantExpressionOptimization aExprOptimizer = new ConstantExpressionOptimization();
            // Any change in the number of constants, or any constant subexpression the optimizer
            // evaluated, marks a constant-specific transformation.
            mConstantSpecificTransformation |= aUpdatedCount != aConstantCount;
            aCondition = Expressions.apply(aCondition, aExprOptimizer);
            mConstantSpecificTransformation |= aExprOptimizer.evaluatedConstantExpressions();
            mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) != aUpdatedCount;
        }
        else {
            this.mConstantSpecificTransformation = true;
        }

        try {
            if (this.isTrue(aCondition)) {
                this.mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) > 0;
                // A true filter passes every row, so the filter is dropped and its already
                // transformed child returned.
                return aBuilder.getArg();
            }
            else if (this.isFalse(aCondition) || Expressions.isTypeError(aCondition)) {
                this.mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) > 0;
                return PlanNodes.empty();
            }

            return aBuilder.constraint(aCondition).build();
        }
        catch (ExpressionEvaluationException ex) {
            // When evaluating a constant fails, the builder still holds the node's original
            // constraint over the transformed child, so the simplified condition is discarded.
            return aBuilder.build();
        }
    }

    private boolean isConstant(Expression theCondition) {
        return theCondition instanceof ConstantExpression;
    }

    private boolean isTrue(Expression theCondition) throws ExpressionEvaluationException {
        return theCondition == null
               || theCondition.equals(Expressions.True())
               || (this.isConstant(theCondition) && EvalUtil.ebv(theCondition.evaluate(null)));
    }

    private boolean isFalse(Expression theCondition) throws ExpressionEvaluationException {
        // Only reached after isTrue returned false, so the condition is not null here.
        return theCondition.equals(Expressions.False())
               || (this.isConstant(theCondition) && !EvalUtil.ebv(theCondition.evaluate(null)));
    }

    @Override
    protected PlanNode transform(final JoinPlanNode theNode) {
        if (theNode.getConstraint() != null) {
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
            this.binaryVisit(theNode, aBuilder);

            Expression aCondition = theNode.getConstraint();
            int aConstantCount = CountConstants.numConstants(aCondition);
            aCondition = Expressions.apply(aCondition, new RemoveUnusedVariables(theNode.getAllVars()));
            if (aCondition != null) {
                int aUpdatedCount = CountConstants.numConstants(aCondition);
                mConstantSpecificTransformation |= aUpdatedCount != aConstantCount;
                aCondition = Expressions.apply(aCondition, new ConstantExpressionOptimization());
                mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) != aUpdatedCount;
            }
            else {
                this.mConstantSpecificTransformation = true;
            }

            try {
                if (this.isTrue(aCondition)) {
                    this.mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) > 0;
                    // A true join condition is removed, leaving an unconstrained join. A false one
                    // is kept as the false constant rather than turning the join into an empty
                    // node.
                    aCondition = null;
                }
                else if (this.isFalse(aCondition)) {
                    this.mConstantSpecificTransformation |= CountConstants.numConstants(aCondition) > 0;
                    aCondition = Expressions.False();
                }
                aBuilder.constraint(aCondition);
                return aBuilder.build();
            }
            catch (ExpressionEvaluationException ex) {
                return aBuilder.build();
            }
        }
        return super.transform(theNode);
    }

    /**
     * Returns true if a constant-specific transformation was made.
     */
    @Override
    protected boolean madeConstantSpecificTransformation() {
        return mConstantSpecificTransformation;
    }
}
