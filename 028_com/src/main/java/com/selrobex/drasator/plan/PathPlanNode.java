package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.expr.Variable;

/**
 * Interface for plan nodes describing paths.
 */
public interface PathPlanNode extends PlanNode, BindingPlanNode {

	enum Evaluation {lazy, eager}

	/**
	 * Returns the variable bound to the path
	 */
	Variable getPathVariable();

	/**
	 * Returns whether this path can be cyclic
	 */
	boolean isCyclic();

	/**
	 * Returns the source of the path
	 */
	PathTerminal getPathStart();

	/**
	 * Returns the target of the path expression
	 */
	PathTerminal getPathEnd();

	/**
	 * Returns the plan node describing the body of the path
	 */
	PlanNode getPath();

	/**
	 * Returns whether the solutions of the path should be filtered to contain only the shortest ones
	 */
	boolean isShortest();

	/**
	 * Returns the maximal length of the path.
	 */
	int getMaxLength();

	long getLimit();

	/**
	 * Narrowed so path settings can be chained.
	 */
	@Override
	PathPlanNodeBuilder toBuilder();

	/**
	 * Narrowed so copies need no cast.
	 */
	@Override
	PathPlanNode copy();

	boolean isReversed();

	Evaluation getEvaluation();

	/**
	 * Every setter returns this builder for chaining. cardinality and cost are overridden only to
	 * narrow their return type.
	 */
	interface PathPlanNodeBuilder extends PlanNodeBuilder<PathPlanNode> {
		PathPlanNodeBuilder pathVariable(Variable theVariable);
		PathPlanNodeBuilder path(PlanNode theArg);
		PathPlanNodeBuilder pathStart(PathTerminal theTerminal);
		PathPlanNodeBuilder pathEnd(PathTerminal theTerminal);
		PathPlanNodeBuilder maxLength(int theLength);
		PathPlanNodeBuilder limit(long theLimit);
		PathPlanNodeBuilder shortest(boolean theShortest);
		PathPlanNodeBuilder cyclic(boolean theCyclic);
		PathPlanNodeBuilder reversed(boolean theReversed);
		@Override
		PathPlanNodeBuilder cardinality(Cardinality theCardinality);
		@Override
		PathPlanNodeBuilder cost(double theCost);
		PathPlanNodeBuilder evaluation(Evaluation theEval);
	}
}
