package com.selrobex.drasator.plan;

import java.util.Set;

/**
 * Represents a plan node that produces values for some variables.
 *
 */
public interface BindingPlanNode extends PlanNode {

	/**
	 * Returns the variables bound by this node, by default all of its variables.
	 */
	default Set<Integer> getBoundVars() {
		// Implementations that bind fewer variables than they mention may override this to return
		// a narrower set.
		return getAllVars();
	}
}
