package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.PlanNode;

/**
 * A join that evaluates its right argument, a plan, with the bindings of the solutions of its left
 * argument.
 */
public interface BindJoinOperator extends JoinOperator {

	/**
	 * The plan evaluated for the left solutions.
	 */
	PlanNode getRightNode();

	BindJoinOperator copyForLeftArgument(Operator theLeft);

	BindJoinOperator copyForArguments(Operator theLeft, PlanNode theRight);
}
