/*
 * Merges stacks of directly nested filters into one filter whose constraint is the conjunction of
 * all their constraints, then keeps optimizing the plan below the stack.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;

@OptionalOptimizer
public class CombineFiltersOptimizer extends VisitingPlanNodeOptimizer {
	@Override
	public String name() {
		return "filters.combine";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new OptimizingVisitor() {
			@Override
			protected PlanNode transform(final FilterPlanNode theNode) {
				Expression aConstraint = theNode.getConstraint();

				FilterPlanNode aFilter = theNode;
				PlanNode aArg = aFilter.getArg();

				// Walks down from the outermost filter, so Filter(c1, Filter(c2, Filter(c3, X)))
				// gives and(and(c1, c2), c3) over X.
				while(aFilter.getArg() instanceof FilterPlanNode) {
					aFilter = (FilterPlanNode) aFilter.getArg();
					aArg = aFilter.getArg();
					aConstraint = Expressions.and(aConstraint, aFilter.getConstraint());
				}

				// The visitor leaves its result in getNode, so the rewritten child must be read
				// back before the new filter is built.
				aArg.accept(this);
				aArg = getNode();

				return PlanNodes.filter(aConstraint, aArg);
			}
		};
	}
}
