package com.selrobex.drasator.plan;

/**
 * The physical join algorithms. The binary join builder picks one when none is given.
 */
public enum JoinType {
	/**
	 * A hash join
	 */
	Hash,
	/**
	 * A merge join
	 */
	Merge,
	/**
	 * A nested loops join
	 */
	Loop
}
