/*
 * Receives a cardinality for a set of plan nodes through its single callback.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.PlanNode;

import java.util.Set;

public interface CardinalityListener {

	void feedback(Set<? extends PlanNode> thePlanNodes, long theCardinality);
}
