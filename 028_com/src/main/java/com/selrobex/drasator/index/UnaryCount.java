package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * An element of a unary count index: a value X in a context and the number of statements with that value.
 * Created with {@link UnaryCounts}.
 */
public interface UnaryCount extends IndexCount, Comparable<UnaryCount>, Copyable<UnaryCount> {

	/**
	 * Get the X value from the internal mapping representation
	 */
	long getX();
}
