package com.selrobex.drasator.plan.eval.operator;

import com.google.common.hash.Funnel;

/**
 * Guava funnel over solutions; only the attribute indexes reported by getFunneledAttributes take
 * part in hashing.
 */
public interface SolutionFunnel extends Funnel<Solution> {

	/**
	 * Retrieve the indexes which are used in hashing.
	 */
	public int[] getFunneledAttributes();
}
