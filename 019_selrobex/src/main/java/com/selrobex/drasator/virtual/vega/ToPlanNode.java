/*
 * Lets a RelQuery build its own plan node, given the implementor that turns its component queries
 * into plan nodes.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.PlanNode;

import java.util.function.Function;

public interface ToPlanNode extends RelQuery {
    PlanNode toPlanNode(Function<RelQuery, PlanNode> relQueryImplementor);
}
