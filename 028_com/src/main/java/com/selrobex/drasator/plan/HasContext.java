package com.selrobex.drasator.plan;

/**
 * A plan node evaluated in a graph (context) term, such as a scan or a property path.
 */
public interface HasContext extends PlanNode {

	/**
	 * The context term of the node, null if it has none.
	 */
	QueryTerm getContext();

	@Override
	ContextBuilder<? extends PlanNode> toBuilder();

	/**
	 * Builder of a node with a context.
	 */
	interface ContextBuilder<T extends PlanNode> extends PlanNodeBuilder<T> {

		ContextBuilder<T> context(QueryTerm theContext);
	}
}
