/*
 * An optimizer named "sameas.remove" whose visitor replaces each Canonicalize reasoning node with
 * its argument. Other reasoning nodes go to the default transform. Its reuse function never reuses
 * cached results.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;

/**
 * A {@link com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer} which removes any occurrences of the {@link CanonicalizePlanNode}
 * from a query.
 * Allows {@code owl:sameAs} reasoning to be turned off during optimization.
 */
public class EqualityRemover extends VisitingPlanNodeOptimizer {

	public String name() {
		return "sameas.remove";
	}


	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new RemoveEqualityVisitor();
	}

	protected static class RemoveEqualityVisitor extends OptimizingVisitor {

		protected PlanNode transform(ReasoningPlanNode theNode) {
			if (theNode.getReasoningOpType() == ReasoningOperatorType.Canonicalize) {
				// Only the wrapper is dropped. The binding argument stays in place, so its
				// variables keep their uncanonicalized values.
				return theNode.getArg();
			}

			return super.defaultTransform(theNode);
		}

		protected ReuseDecisionFunction getReuseDecisionFunction() {
			return ReuseDecisionFunctions.NEVER_REUSE;
		}
	}
}
