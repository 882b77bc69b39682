package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;

/**
 * Base of the optimizing visitors that run over plans the reasoner has rewritten: a reasoning node is kept as it is,
 * since its terms belong to the reasoner and its argument is the singleton it was built on.
 */
public abstract class BaseReasoningOptimizingVisitor extends OptimizingVisitor {

	@Override
	protected PlanNode transform(final ReasoningPlanNode theNode) {
		return theNode;
	}
}
