/*
 * Merges a chain of directly nested filter nodes into one filter whose constraint is the
 * conjunction of all their constraints, then continues optimizing beneath the chain.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;

/**
 * Combines nested filter operators into one with an and expression
 */
public class CombineFiltersOptimizer extends VisitingPlanNodeOptimizer {
	@Override
	public String name() {
		return "filters.combine";
	}

	@Override
	public boolean essential() {
		return false;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
		return new OptimizingVisitor() {
			@Override
			protected PlanNode transform(FilterPlanNode theNode) {
				Expression aConstraint = theNode.getConstraint();
				FilterPlanNode aFilter = theNode;
				PlanNode aArg = aFilter.getArg();

				// Example: filter(a, filter(b, X)) runs the loop once, giving and(a, b) over X.
				while (aFilter.getArg() instanceof FilterPlanNode) {
					aFilter = (FilterPlanNode) aFilter.getArg();

					aArg = aFilter.getArg();

					aConstraint = Expressions.and(aConstraint, aFilter.getConstraint());
				}

				// Visits the first non-filter node below the chain and takes the visitor's result,
				// so filter chains nested deeper in the plan are combined too.
				aArg.accept(this);
				aArg = getNode();

				return PlanNodes.filter(aConstraint, aArg);
			}
		};
	}
}
