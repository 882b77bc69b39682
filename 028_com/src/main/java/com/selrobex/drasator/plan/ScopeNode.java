/*
 * Declares a plan node that is both n-ary and binding and groups scan nodes, order nodes and other
 * joined plan nodes. It reports their count and whether it is empty. Its builder adds, removes and
 * clears these members, exposes an optional filter, and can join another scope builder, several
 * nodes or a single node.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Optional;

import java.util.Collection;

public interface ScopeNode extends NaryPlanNode, BindingPlanNode {
    ScopeNodeBuilder toBuilder();

    ScopeNode copy();

    boolean isEmpty();

    Collection<ScanNode> getScans();

    Collection<OrderPlanNode> getOrders();

    Collection<PlanNode> getJoined();

    Iterable<PlanNode> getAllNodes();

    int getSize();

    public static interface ScopeNodeBuilder extends NaryPlanNode.NaryPlanNodeBuilder<ScopeNode> {
        ScopeNodeBuilder setEmpty(boolean theEmpty);

        ScopeNodeBuilder addScan(ScanNode theScan);

        ScopeNodeBuilder addOrder(OrderPlanNode theOrder);

        ScopeNodeBuilder addScans(Iterable<ScanNode> theScans);

        ScopeNodeBuilder addOrders(Iterable<OrderPlanNode> theOrders);

        ScopeNodeBuilder removeScan(ScanNode theScan);

        ScopeNodeBuilder removeJoin(PlanNode theJoin);

        Iterable<ScanNode> getScans();

        Iterable<OrderPlanNode> getOrders();

        Iterable<PlanNode> getAllNodes();

        Iterable<PlanNode> getJoined();

        boolean isEmpty();

        ScopeNodeBuilder clearScans();

        ScopeNodeBuilder clearJoins();

        Optional<FilterPlanNode> getFilter();

        ScopeNodeBuilder join(ScopeNodeBuilder theScope);

        ScopeNodeBuilder join(Iterable<? extends PlanNode> theNodes);

        ScopeNodeBuilder join(PlanNode theNode);

        /**
         * These redeclare the inherited setters with ScopeNodeBuilder as the return type, so
         * chained calls keep access to the scope-specific methods.
         */
        ScopeNodeBuilder cardinality(double theCardinality);

        ScopeNodeBuilder cost(double theCost);
    }

}
