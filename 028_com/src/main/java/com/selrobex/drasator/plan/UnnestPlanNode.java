/*
 * Declares the plan node that binds one target variable from a source expression over a single
 * child, plus a fluent builder whose setters return the unnest builder type so chained calls keep
 * that type.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

public interface UnnestPlanNode extends UnaryPlanNode, BindingPlanNode {

	int getTargetVar();

	Expression getSource();

	@Override
	UnnestPlanNodeBuilder toBuilder();

	interface UnnestPlanNodeBuilder extends UnaryPlanNodeBuilder<UnnestPlanNode> {

		UnnestPlanNodeBuilder unnest(int theTargetVar, Expression theSource);

		int getTargetVar();

		Expression getSource();

		@Override
		UnnestPlanNodeBuilder arg(PlanNode theArg);

		@Override
		UnnestPlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		UnnestPlanNodeBuilder cost(double theCost);
	}
}
