package com.selrobex.drasator.plan;

/**
 * An interface for leaf PlanNodes, i.e., those without any children.
 */
public interface LeafNode extends PlanNode {

}
