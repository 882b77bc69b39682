/*
 * Rewrites a plan before planning. Each scan whose predicate is the predicate-frequency or
 * class-frequency term is replaced with a service node that runs the matching frequency query
 * built from that scan, and every other scan is left unchanged.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.parser.PrePlanningQueryRewriter;
import com.google.common.base.Preconditions;

public class FrequencyPropertyFunctionRewriter implements PrePlanningQueryRewriter {

	@Override
	public Plan rewrite(Plan thePlan) {
		return Plan.copy(thePlan, TransformingPlanNodeVisitor.transform(thePlan.getNode(), new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(ScanNode outer) {
				// if the URI is a constant (it should be) compare it to the
				// two URIs we support
				if (outer.getPredicate().isConstant()) {
					if (TermFrequencyVocabulary.PREDICATE_FREQUENCY.equals(outer.getPredicate().getValue().value())) {
						// The object must be a variable to receive the result; a constant object
						// throws IllegalArgumentException and stops the rewrite.
						Preconditions.checkArgument(outer.getObject().isVariable(), "Expect a variable for predicate frequency but got " + outer.getObject());
						return PlanNodes.service().query(new PredicateFrequencyQuery(outer)).build();
					} else if (TermFrequencyVocabulary.CLASS_FREQUENCY.equals(outer.getPredicate().getValue().value())) {
						Preconditions.checkArgument(outer.getObject().isVariable(), "Expect a variable for class frequency but got " + outer.getObject());
						return PlanNodes.service().query(new ClassFrequencyQuery(outer)).build();
					}
				}
				return outer;
			}
		}));
	}
}
