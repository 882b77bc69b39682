package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableList;
import com.drasator.stark.IRI;

/**
 * A node which represents a property function lookup.
 *
 */
public interface PropertyFunctionPlanNode extends UnaryPlanNode, BindingPlanNode {

	/**
	 * Return the predicate URI for the property function.
	 *
	 * @return the predicate URI for the property function
	 */
	IRI getURI();

	/**
	 * Return the nodes in object position.
	 *
	 * @return the nodes in object position
	 */
	ImmutableList<QueryTerm> getObjects();

	/**
	 * Return the nodes in subject position.
	 *
	 * @return the nodes in subject position
	 */
	ImmutableList<QueryTerm> getSubjects();

	/**
	 * Return a list of input terms.
	 *
	 * @return a list of input terms
	 */
	ImmutableList<QueryTerm> getInputs();

	/**
	 * Find and return the node in context position.
	 *
	 * @return the node in context position
	 */
	QueryTerm getContext();

    /**
     * The scope of the dataset this lookup is evaluated against.
     */
    QueryDataset.Scope getScope();

    /**
	 * Return the argument node
	 */
	@Override
  PlanNode getArg();

    /**
     * The builder is typed over a subtype, so each implementation can return a builder for its own
     * node type.
     */
    @Override
    PropertyFunctionNodeBuilder<? extends PropertyFunctionPlanNode> toBuilder();

    /**
     * The return type is narrowed so a copy keeps the property function API without a cast.
     */
    @Override
    PropertyFunctionPlanNode copy();
}
