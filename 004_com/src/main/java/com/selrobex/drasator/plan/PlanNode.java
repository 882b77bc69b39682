/*
 * Describes a node of a plan tree: its variables overall, the assured ones and those in subject,
 * predicate, object and context position, plus its sort order, duplicate flag, type, cardinality
 * and cost. The cardinality and cost setters return a PlanNode, accept takes a PlanNodeVisitor,
 * and toBuilder gives a builder for the node.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableSet;

/**
 * A node in a {@link Plan}. Contains {@link #getAllVars()} info and {@link Cardinality} info.
 */
public interface PlanNode extends Copyable<PlanNode> {

	boolean NO_DUPLICATES = false;

	SortType getSortType();

	boolean hasDuplicates();

	ImmutableSet<Integer> getAllVars();

	ImmutableSet<Integer> getAssuredVars();

	PlanNodeType getType();

	Cardinality getCardinality();

	PlanNode setCardinality(final Cardinality theCardinality);

	double getCost();

	PlanNode setCost(final double theCostEstimate);

	void accept(final PlanNodeVisitor theVisitor);

	ImmutableSet<Integer> getSubjectVars();

	ImmutableSet<Integer> getPredicateVars();

	ImmutableSet<Integer> getObjectVars();

	ImmutableSet<Integer> getContextVars();

	PlanNodeBuilder<? extends PlanNode> toBuilder();
}
