package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * A long N-wrapped quad data; a quad with an associated context.
 */
public interface Quad extends Comparable<Quad>, Copyable<Quad>, SupportsContext, IndexCount {

	/**
	 * Get the X value from the internal mapping representation
	 * 
	 * @return long representing the X value
	 */
	long getX();

	/**
	 * Get the Y value from the internal mapping representation
	 * 
	 * @return long representing the Y value
	 */
	long getY();

	/**
	 * Get the Z value from the internal mapping representation
	 * 
	 * @return long representing the Z value
	 */
	long getZ();

	/**
	 * A quad of an index stands for one statement: the counting iterators over a ternary index (the context counts of
	 * a {@code TernaryBackedContextIndex}, the statistics) add up one a quad.
	 */
	@Override
	default long getCount() {
		return 1L;
	}
}
