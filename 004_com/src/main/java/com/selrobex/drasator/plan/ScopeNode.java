/*
 * Declares a plan node that holds a set of scans and other joined plan nodes with an optional
 * query context term, together with the builder that assembles it. Nodes are read back as scans,
 * as joined nodes, or as all nodes together. A built node returns to a builder through toBuilder
 * so it can be changed and rebuilt.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;

public interface ScopeNode extends NaryPlanNode, BindingPlanNode {
	@Override
	ScopeNodeBuilder toBuilder();

	@Override
	ScopeNode copy();

	boolean isEmpty();

	Iterable<ScanNode> getScans();

	Iterable<PlanNode> getJoined();

	Collection<PlanNode> getAllNodes();

	int getSize();

	boolean contains(PlanNode theNode);

	QueryTerm getContext();

	interface ScopeNodeBuilder extends NaryPlanNode.NaryPlanNodeBuilder<ScopeNode> {
		ScopeNodeBuilder addScan(ScanNode theNode);

		ScopeNodeBuilder addScans(Iterable<ScanNode> theNodes);

		ScopeNodeBuilder removeScan(ScanNode theNode);

		ScopeNodeBuilder removeJoin(PlanNode theNode);

		Iterable<ScanNode> getScans();

		Iterable<PlanNode> getAllNodes();

		Iterable<PlanNode> getJoined();

		boolean isEmpty();

		ScopeNodeBuilder clearScans();

		ScopeNodeBuilder clearJoins();

		ScopeNodeBuilder clearNodes();

		Optional<FilterPlanNode> getFilter();

		/**
		 * The join overloads take another builder, a single node, or a sequence of nodes, so
		 * callers can merge whole scopes or add nodes one at a time.
		 */
		ScopeNodeBuilder join(ScopeNodeBuilder theBuilder);

		ScopeNodeBuilder join(Iterable<? extends PlanNode> theNodes);

		ScopeNodeBuilder join(Iterator<? extends PlanNode> theNodes);

		ScopeNodeBuilder join(PlanNode theNode);

		@Override
		ScopeNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		ScopeNodeBuilder cost(double theCost);

		ScopeNodeBuilder context(QueryTerm theContext);

		QueryTerm getContext();

		/**
		 * Whether a joined scope with a different context is kept as a nested node instead of being merged
		 */
		ScopeNodeBuilder preserveContext(boolean thePreserveContext);
	}
}
