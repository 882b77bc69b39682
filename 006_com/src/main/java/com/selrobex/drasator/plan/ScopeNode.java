/*
 * Contract for a plan node that groups scans, order nodes and joined nodes into one scope, with an
 * empty flag and a combined view of all nodes. The nested builder adds, removes or clears scans
 * and joins, joins other scopes or nodes, exposes an optional filter, and sets cost and
 * cardinality before building.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Optional;

/**
 * A plan node grouping scans, orders and joined nodes into a single scope.
 */
public interface ScopeNode extends PlanNode, BindingPlanNode {
	ScopeNodeBuilder toBuilder();

	ScopeNode copy();

	boolean isEmpty();

	Iterable<ScanNode> getScans();

	Iterable<OrderPlanNode> getOrders();

	Iterable<PlanNode> getJoined();

	Iterable<PlanNode> getAllNodes();

	public static interface ScopeNodeBuilder extends PlanNodeBuilder<ScopeNode> {
		ScopeNodeBuilder setEmpty(boolean theEmpty);
		ScopeNodeBuilder addScan(final ScanNode theScan);
		ScopeNodeBuilder addOrder(final OrderPlanNode theOrder);
		ScopeNodeBuilder addScans(final Iterable<ScanNode> theScans);
		ScopeNodeBuilder addOrders(final Iterable<OrderPlanNode> theOrders);
		ScopeNodeBuilder removeScan(final ScanNode theScan);
		ScopeNodeBuilder removeJoin(final PlanNode theJoin);
		Iterable<ScanNode> getScans();
		Iterable<OrderPlanNode> getOrders();
		Iterable<PlanNode> getAllNodes();
		Iterable<PlanNode> getJoined();
		boolean isEmpty();
		ScopeNodeBuilder clearScans();
		ScopeNodeBuilder clearJoins();
		Optional<FilterPlanNode> getFilter();
		/**
		 * Joining accepts another scope builder, a collection of nodes or a single node.
		 */
		ScopeNodeBuilder join(final ScopeNodeBuilder theScope);
		ScopeNodeBuilder join(final Iterable<? extends PlanNode> theJoin);
		ScopeNodeBuilder join(final PlanNode theJoin);
		ScopeNodeBuilder cardinality(final double theCardinality);
		ScopeNodeBuilder cost(final double theCost);
	}
}
