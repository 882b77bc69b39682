package com.selrobex.drasator.plan;

import java.util.Collection;

/**
 * Nodes which have multiple inputs and do not fit in unary, binary categories.
 */
public interface NaryPlanNode extends PlanNode {

	/**
	 * Returns all the input children
	 */
	Collection<? extends PlanNode> getChildNodes();

	@Override
	NaryPlanNodeBuilder<? extends NaryPlanNode> toBuilder();

	/**
	 * Builder for nodes with any number of inputs.
	 */
	interface NaryPlanNodeBuilder<T extends NaryPlanNode> extends PlanNodeBuilder<T> {

		Collection<PlanNode> getChildNodes();

		/**
		 * Replaces the whole set of inputs.
		 */
		NaryPlanNodeBuilder<T> children(Iterable<? extends PlanNode> theChildren);
	}

}
