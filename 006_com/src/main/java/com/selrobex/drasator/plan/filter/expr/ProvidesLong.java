package com.selrobex.drasator.plan.filter.expr;

/**
 * Implemented by functions which can provide their value as a {@code long}.
 */
public interface ProvidesLong {
	/**
	 * Return the {@code long} associated with this value provider.
	 *
	 * @return the {@code long} value held by this provider.
	 */
	public long longValue();
}
