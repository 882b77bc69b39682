/*
 * Rewrites equality comparisons in filter and join conditions into sameTerm tests when one side is
 * a variable and the other a resource, or both sides are resources. A side counts as a resource if
 * it is a constant holding an RDF Resource or a variable that the PlanVarInfo marks as
 * resource-typed. For each filter, and each join that has a condition, the transformer first
 * transforms the children. It then wraps the condition in a Root, runs the nested CompareOptimizer
 * over it, and rebuilds the node with the Root's possibly replaced argument.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.ParentAwareValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;

import org.openrdf.model.Resource;

final class CompareTransform extends TransformingPlanNodeVisitor {

    /**
     * One optimizer instance, built from the plan's variable info, is reused for every condition
     * this transformer visits.
     */
    private final CompareOptimizer mCompareOptimizer;

    public CompareTransform(final PlanVarInfo theVarInfo) {
        mCompareOptimizer = new CompareOptimizer(theVarInfo);
    }

    @Override
    protected PlanNode transform(final JoinPlanNode theNode) {
        // Joins without a condition have nothing to rewrite and go to the default transform.
        if (theNode.getCondition() != null) {
            final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            // Children are transformed and set on the builder before the condition is optimized.
            binaryVisit(theNode, aBuilder);

            // Wrapping in Root gives the top-level expression a parent, so a Compare at the very
            // top can still be swapped through getParent().replaceChildNode; the result is read
            // back with getArg().
            Root aRootExpr = new Root(aBuilder.getCondition());

            aRootExpr.accept(mCompareOptimizer);

            return aBuilder.condition(aRootExpr.getArg()).build();
        }
        else {
            return super.transform(theNode);
        }
    }

    @Override
    protected PlanNode transform(final FilterPlanNode theNode) {
        final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

        // Same steps as for joins, but a filter always carries a condition, so there is no null
        // check.
        unaryVisit(theNode, aBuilder);

        Root aRootExpr = new Root(aBuilder.getCondition());

        aRootExpr.accept(mCompareOptimizer);

        return aBuilder.condition(aRootExpr.getArg()).build();
    }

    private static final class CompareOptimizer extends ParentAwareValueProviderVisitor {
        private final PlanVarInfo mVarInfo;

        private CompareOptimizer(final PlanVarInfo theVarInfo) {
            mVarInfo = theVarInfo;
        }

        @Override
        public void visit(final Compare theExpr) {
            // Operands are visited first, so nested expressions are rewritten before this
            // comparison is examined.
            super.visit(theExpr);

            if (theExpr.getOp() == Compare.Op.EQ) {
                final ValueProvider aLeft = theExpr.getFirstArg();
                final ValueProvider aRight = theExpr.getSecondArg();

                final boolean aLeftIsVar = aLeft instanceof VarBindingProvider;
                final boolean aRightIsVar = aRight instanceof VarBindingProvider;

                // Example: a constant IRI on the right sets aRightIsResource; a literal constant
                // or a variable not marked as resource leaves it false.
                final boolean aLeftIsResource = aLeft instanceof ConstantValueProvider
                                                && ((ConstantValueProvider)aLeft).get() instanceof Resource
                                              || (aLeftIsVar && mVarInfo.isResourceVar(((VarBindingProvider) aLeft).getBindingName()));
                final boolean aRightIsResource = aRight instanceof ConstantValueProvider
                                                 && ((ConstantValueProvider)aRight).get() instanceof Resource
                                               || (aRightIsVar && mVarInfo.isResourceVar(((VarBindingProvider) aRight).getBindingName()));

                // Example: ?x = <urn:a> matches the first case and becomes sameTerm(?x, <urn:a>),
                // while two variables that are not resource-typed match no case and keep EQ.
                if (aLeftIsVar && aRightIsResource || aLeftIsResource && aRightIsVar || aLeftIsResource && aRightIsResource) {
                    final ValueProvider aParent = getParent();

                    aParent.replaceChildNode(theExpr, ValueProviders.sameTerm(aLeft, aRight));
                }
            }
        }
    }
}
