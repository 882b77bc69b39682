/*
 * Rewrites equality comparisons in filter and join constraints into sameTerm expressions. This
 * happens when one side is a resource (a Resource constant, or a variable the variable info marks
 * as a resource) and the other side is a variable or also a resource. Each node's children are
 * transformed first. Its constraint is then wrapped in a Root, so even a comparison forming the
 * whole constraint has a parent to be replaced in. The Root's possibly replaced child becomes the
 * new constraint.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ConstantExpression;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;

import org.openrdf.model.Resource;

/**
 * A plan visitor for optimizing = filters. This visitor will find = comparisons involving
 * resources and convert them to a simple sameTerm expression.
 */
/* package */final class CompareTransform extends TransformingPlanNodeVisitor {
    /**
     * A single expression visitor, reused for every constraint this transform rewrites.
     */
    private final CompareOptimizer mCompareOptimizer;

    public CompareTransform(final PlanVarInfo theVarInfo) {
        mCompareOptimizer = new CompareOptimizer(theVarInfo);
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        // Joins without a constraint have nothing to rewrite and are left to the base visitor.
        if (theNode.getConstraint() != null) {
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
            binaryVisit(theNode, aBuilder);

            // The constraint is read back from the builder after the children were visited. It is
            // wrapped in a Root so that replaceArg works when the comparison is the entire
            // constraint.
            Root aRootExpr = new Root(aBuilder.getConstraint());
            aRootExpr.accept(mCompareOptimizer);

            return aBuilder.constraint(aRootExpr.getArg()).build();
        }
        else {
            return super.transform(theNode);
        }
    }

    @Override
    protected PlanNode transform(FilterPlanNode theNode) {
        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);

        Root aRootExpr = new Root(aBuilder.getConstraint());
        aRootExpr.accept(mCompareOptimizer);

        return aBuilder.constraint(aRootExpr.getArg()).build();
    }

    /**
     * A filter expression visitor that converts = comparisons involving resources
     * into sameTerm expressions.
     */
    private static final class CompareOptimizer extends ParentAwareExpressionVisitor {
        private final PlanVarInfo mVarInfo;

        private CompareOptimizer(PlanVarInfo theVarInfo) {
            mVarInfo = theVarInfo;
        }

        @Override
        public void visit(final Compare theExpr) {
            super.visit(theExpr);

            //We only want to optimize = comparisons
            if (theExpr.getOp() == Compare.Op.EQ) {
                Expression aLeft = theExpr.getFirstArg();
                Expression aRight = theExpr.getSecondArg();

                boolean aLeftIsVar = aLeft instanceof VariableBinding;
                boolean aRightIsVar = aRight instanceof VariableBinding;

                // A side counts as a resource if it is a constant whose value is a Resource, or a
                // variable marked as one. For ?x = "abc" with ?x unmarked, neither the
                // var-resource nor the resource-resource case holds, so the comparison is kept.
                boolean aLeftIsResource = aLeft instanceof ConstantExpression && ((ConstantExpression) aLeft).get() instanceof Resource ||
                        aLeftIsVar && mVarInfo.isResourceVar(((VariableBinding) aLeft).getBindingName());
                boolean aRightIsResource = aRight instanceof ConstantExpression && ((ConstantExpression) aRight).get() instanceof Resource ||
                        aRightIsVar && mVarInfo.isResourceVar(((VariableBinding) aRight).getBindingName());

                /*
                 * If we have var = resource, resource = var, or resource = resource
                 */
                if (aLeftIsVar && aRightIsResource || aLeftIsResource && aRightIsVar || (aLeftIsResource && aRightIsResource)) {
                    // The parent is the expression holding this comparison; for a whole constraint
                    // it is the Root added by the transform.
                    Expression aParent = getParent();

                    Expression aReplace = Expressions.sameTerm(aLeft, aRight);
                    aParent.replaceArg(theExpr, aReplace);
                }
            }
        }
    }
}
