package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.drasator.stark.OWL;

/**
 * Turns scans with the constant predicate owl:sameAs into SameAs nodes. The equality index can
 * then answer them instead of stored triples.
 */
public class ReplaceSameAsScans extends VisitingPlanNodeOptimizer {

	static final String NAME = "reasoning.sameas.scans";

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
			// Scans with a variable predicate or any other predicate are returned unchanged.
			if (theNode.getPredicate().isConstant() && OWL.SAMEAS.equals(theNode.getPredicate().getValue().value())) {
				return SameAsPlanNode.create(theNode.getSubject(), theNode.getObject());
			}
			else {
				return theNode;
			}
		}
	}
}
