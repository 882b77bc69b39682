/*
 * Marker interface extending UnaryPlanNode without adding methods; SlicePlanNode extends it.
 */
package com.selrobex.drasator.plan;

public interface SolutionModifierPlanNode extends UnaryPlanNode {
}
