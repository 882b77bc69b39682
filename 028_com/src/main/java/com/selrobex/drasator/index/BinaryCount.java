package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * An element of a binary count index: a pair of values (X, Y) in a context and the number of statements with
 * that pair. Created with {@link BinaryCounts}.
 */
public interface BinaryCount extends IndexCount, Comparable<BinaryCount>, Copyable<BinaryCount> {

	/**
	 * Get the X value from the internal mapping representation
	 */
	long getX();

	/**
	 * Get the Y value from the internal mapping representation
	 */
	long getY();
}
