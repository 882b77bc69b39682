/*
 * Plan optimizer, registered under the name reasoning.canonicalize, that rewrites a query plan so
 * its bound values pass through owl:sameAs canonicalization. Its visitor wraps scans and property
 * functions that assure variables, and TOP reasoning nodes, in a canonicalize node. At each
 * projection it places an expansion node under the projection, below any chain of order and group
 * nodes directly beneath it.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;

public class CanonicalizeInserter extends VisitingPlanNodeOptimizer {

	static final String NAME = "reasoning.canonicalize";

	@Override
	public String name() {
		return NAME;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor();
	}


    protected class Visitor extends OptimizingVisitor {

        @Override
        protected PlanNode transform(ScanNode theNode) {
        	// A scan with no assured variables binds nothing to canonicalize and is left as it is.
        	return theNode.getAssuredVars().isEmpty()? theNode : CanonicalizePlanNode.create(theNode);
        }

        /**
         * The values the query binds are canonical below the projection; above it they answer for all their equals.
         */
        @Override
        protected PlanNode transform(ProjectionPlanNode theNode) {
        	// The default transform rewrites the projection's subtree first, so the canonicalize
        	// nodes end up below the expansion added next.
        	final UnaryPlanNode aProjection = (UnaryPlanNode) super.transform(theNode);
        	return aProjection.toBuilder().arg(expand(aProjection.getArg())).build();
        }

        /**
         * The order and the groups are those of all the equals: they go over the expansion.
         */
        private PlanNode expand(final PlanNode theNode) {
        	if (theNode instanceof OrderPlanNode || theNode instanceof GroupPlanNode) {
        		// Example: Projection(Order(Group(X))) becomes
        		// Projection(Order(Group(Expand(X)))); the recursion stops at the first node that
        		// is neither an order nor a group.
        		return ((UnaryPlanNode) theNode).toBuilder().arg(expand(((UnaryPlanNode) theNode).getArg())).build();
        	}
        	return ExpandPlanNode.create(theNode);
        }

        @Override
        protected PlanNode transform(ReasoningPlanNode theNode) {
            // Only TOP reasoning nodes are wrapped; reasoning nodes of any other operator type
            // pass through unchanged.
            return theNode.getReasoningOpType() != ReasoningOperatorType.TOP? theNode : CanonicalizePlanNode.create(theNode);
        }

        @Override
        protected PlanNode transform(PropertyFunctionPlanNode theNode) {
        	return theNode.getAssuredVars().isEmpty()? theNode : CanonicalizePlanNode.create(theNode);
        }

    }


}
