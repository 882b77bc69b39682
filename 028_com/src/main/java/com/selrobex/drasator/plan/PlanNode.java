package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.google.common.collect.ImmutableSet;

/**
 * <p>Represents a single plan node in the query plan.</p>
 *
 */
public interface PlanNode extends Copyable<PlanNode> {
	/**
	 * The cost is initialized to an absurdly high value, which means it is not known.
	 */
	double UNKNOWN_COST = 1.7976931348623157E308;

	/**
	 * The cardinality is initialized to a negative value, which means it is not known.
	 */
	double UNKNOWN_CARDINALITY = -1;

    /**
     * Returns a {@code SortType} for the order of the solutions produced by this node
     *
     */
    SortType getSortType();

	/**
	 * Returns {@code true} if this node may produce duplicate solutions.
	 *
     */
	boolean hasDuplicates();

	/**
	 * Returns the set of all variables used in this operator.
	 */
	ImmutableSet<Integer> getAllVars();

	/**
	 * Returns the subset of variables in this operator, which always have an assured value.
	 */
	ImmutableSet<Integer> getAssuredVars();

	/**
	 * Returns the kind of operator that this node represents.
	 */
	PlanNodeType getType();

	/**
	 * Returns the estimated cardinality for the result of this plan node.
	 */
	double getCardinality();

	/**
	 * Sets the cardinality of this plan node.
	 */
	PlanNode setCardinality(double theCardinality);

	/**
	 * Returns the estimated cost for computing the result of this plan node.
	 */
	double getCost();

	/**
	 * Sets the cost of this plan node.
	 */
	PlanNode setCost(double theCost);

	/**
	 * Visits this plan node within the given visitor.
	 */
	void accept(PlanNodeVisitor theVisitor);

	/**
	 * Returns the subject variables for this plan node.
	 */
	ImmutableSet<Integer> getSubjectVars();

	/**
	 * Returns the predicate variables for this plan node.
	 */
	ImmutableSet<Integer> getPredicateVars();

	/**
	 * Returns the object variables for this plan node.
	 */
	ImmutableSet<Integer> getObjectVars();

	/**
	 * Returns the context variables for this plan node.
	 */
	ImmutableSet<Integer> getContextVars();

	/**
	 * Returns the builder for this node, with all the arguments to this operator
	 * set on the builder allowing it to be easily derived
	 *
	 * @return the builder for this node
	 */
	PlanNodeBuilder<? extends PlanNode> toBuilder();
}
