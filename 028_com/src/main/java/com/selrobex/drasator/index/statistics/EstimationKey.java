/*
 * Exposes the plan node set a key stands for; key equality and BGP filtering both read it.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.plan.PlanNode;

import java.util.Set;

interface EstimationKey {
    Set<? extends PlanNode> nodes();
}
