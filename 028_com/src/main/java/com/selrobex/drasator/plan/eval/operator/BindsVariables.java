package com.selrobex.drasator.plan.eval.operator;

import java.util.Set;

/**
 * Variables are integer ids, and they may stay unbound on some rows.
 */
public interface BindsVariables {

	/**
	 * Return a set of variables that could be bound in this operator.
	 */
	Set<Integer> getBoundVars();
}
