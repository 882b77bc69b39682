package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;

/**
 * An {@link Operator} for evaluating path expressions on sequences of nodes.
 *
 */
public interface PathOperator extends Operator, BindsVariables {
    /**
     * Returns the {@link PathPlanNode} used in this operator describing the path pattern.
     *
     * @return the path plan
     */
    PlanNode getPath();

    /**
     * Returns the evaluation strategy to use for evaluating the path pattern.
     *
     * @return the path evaluation strategy
     */
    PathPlanNode.Evaluation getEvaluationStrategy();
}
