/*
 * Plan optimizer that strips equality reasoning from a plan. Its visitor replaces each reasoning
 * node of type Equality with that node's argument and passes every other reasoning node to the
 * default transform. The reader and variable info given to createOptimizingVisitor are not used.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.optimizer.AbstractPlanNodeOptimizer;

public class EqualityRemover extends AbstractPlanNodeOptimizer {

    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
        return new RemoveEqualityVisitor();
    }

    protected class RemoveEqualityVisitor extends TransformingPlanNodeVisitor {

        @Override
        protected PlanNode transform(ReasoningPlanNode theNode) {
            if (theNode.getReasoningOpType() == ReasoningOperatorType.Equality) {
                return theNode.getArg();
            }
            return super.defaultTransform(theNode);
        }
    }
}
