package com.selrobex.drasator.plan.eval.operator;

import java.util.Collection;

/**
 * An operator that returns values grouped by variables.
 */
public interface GroupByOperator extends UnaryOperator {

	/**
	 * Group variables are integer ids, the same ids as BindsVariables.
	 */
	Collection<Integer> getGroupVars();
}
