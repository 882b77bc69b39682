package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableList;
import com.drasator.stark.IRI;

public interface PropertyFunctionPlanNode extends UnaryPlanNode, BindingPlanNode {

	/**
	 * @return the URI of this property function
	 */
	IRI getURI();

	/**
	 * Return whether or not the property function can return duplicate values. Default is
	 * true, if unsure. Only when the function demonstrably has no duplicates should this
	 * function be overridden to return false
	 */
	default boolean hasDuplicates() {
		// True is the cautious answer. Return false only when duplicates are impossible, because
		// callers may then treat the rows as distinct.
		return true;
	}

	ImmutableList<QueryTerm> getObjects();

	ImmutableList<QueryTerm> getSubjects();

	ImmutableList<QueryTerm> getInputs();

	QueryTerm getContext();

	QueryDataset.Scope getScope();

	@Override
	PlanNode getArg();

	@Override
	PropertyFunctionNodeBuilder<? extends PropertyFunctionPlanNode> toBuilder();

	@Override
	PropertyFunctionPlanNode copy();
}
