/*
 * Orders plan nodes by ascending getCost using Double.compare, so NaN costs sort after all others.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;

import java.io.Serializable;
import java.util.Comparator;

final class CostComparator implements Comparator<PlanNode>, Serializable {
	@Override
	public int compare(final PlanNode o1, final PlanNode o2) {
		return Double.compare(o1.getCost(), o2.getCost());
	}
}
