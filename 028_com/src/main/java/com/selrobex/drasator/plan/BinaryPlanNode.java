package com.selrobex.drasator.plan;

/**
 * Represents a {@link PlanNode} with a left and right child.
 *
 *
 */
public interface BinaryPlanNode extends PlanNode {
	
	/**
	 * Return the left child of this node
	 * @return
	 */
	PlanNode getLeft();

	/**
	 * Return the right child of this node
	 * @return
	 */
	PlanNode getRight();
	
	/**
	 * Create a builder from this node
	 * @return
	 */
	BinaryPlanNodeBuilder toBuilder();
}
