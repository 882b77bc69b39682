/*
 * Declares a plan node that evaluates a path sub-plan from a start term to an end term with a
 * minimum length, within a context and dataset scope; nodes are read through the getters and
 * rebuilt via toBuilder, whose setters return the builder so calls chain.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.index.statistics.Cardinality;

public interface PropertyPathPlanNode extends PlanNode, BindingPlanNode {

	interface PropertyPathPlanNodeBuilder extends PlanNodeBuilder<PropertyPathPlanNode> {
		int getMinLength();

		PropertyPathPlanNodeBuilder minLength(int theMinLength);

		PlanNode getPath();

		PropertyPathPlanNodeBuilder path(PlanNode thePath);

		QueryTerm getPathStart();

		PropertyPathPlanNodeBuilder pathStart(QueryTerm thePathStart);

		QueryTerm getPathEnd();

		PropertyPathPlanNodeBuilder pathEnd(QueryTerm thePathEnd);

		PropertyPathPlanNodeBuilder context(QueryTerm theContext);

		PropertyPathPlanNodeBuilder scope(QueryDataset.Scope theScope);

		/**
		 * Overridden only to narrow the return type, keeping chained calls on this builder.
		 */
		@Override
		PropertyPathPlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		PropertyPathPlanNodeBuilder cost(double theCost);

		PropertyPathPlanNodeBuilder filter(LongSet theFilter);

		/**
		 * Carries an optional start pattern and the zero-length-path graph choice.
		 */
		PropertyPathPlanNodeBuilder evaluationInfo(PropertyPathEvaluationInfo theEvaluationInfo);
	}

	QueryTerm getPathStart();

	QueryTerm getPathEnd();

	long getMinLength();

	PlanNode getPath();

	QueryTerm getContext();

	QueryDataset.Scope getScope();

	LongSet getFilteredValues();

	PropertyPathEvaluationInfo getEvaluationInfo();

	@Override
	PropertyPathPlanNodeBuilder toBuilder();

	@Override
	PropertyPathPlanNode copy();
}
