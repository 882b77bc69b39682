package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.expr.Variable;

/**
 * A specialized node type for our tabular query plans.
 * <p>
 * Corresponds to SPARQL property paths that retrieve
 * all paths that match an expression (transitive closure).
 * <p>
 * Produces a table with additional path variable.
 */
public interface PathPlanNode extends PlanNode, BindingPlanNode {

	boolean isReversed();

	Variable getPathVariable();

	boolean isCyclic();

	PathTerminal getPathStart();

	PathTerminal getPathEnd();

	PlanNode getPath();

	boolean isShortest();

	/**
	 * The builder defaults this to -1, and only a non-negative value is rendered as a limit.
	 */
	int getMaxLength();

	@Override
	PathPlanNodeBuilder toBuilder();

	@Override
	PathPlanNode copy();

	/**
	 * The implementation's builder fails its state check when the path, start or end is missing.
	 */
	interface PathPlanNodeBuilder extends PlanNodeBuilder<PathPlanNode> {

		PathPlanNodeBuilder pathVariable(Variable theVariable);

		PathPlanNodeBuilder path(PlanNode theNode);

		PathPlanNodeBuilder pathStart(PathTerminal theTerminal);

		PathPlanNodeBuilder pathEnd(PathTerminal theTerminal);

		PathPlanNodeBuilder maxLength(int theLength);

		PathPlanNodeBuilder shortest(boolean theShortest);

		PathPlanNodeBuilder cyclic(boolean theCyclic);

		PathPlanNodeBuilder reversed(boolean theReversed);

		@Override
		PathPlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		PathPlanNodeBuilder cost(double theCost);
	}
}
