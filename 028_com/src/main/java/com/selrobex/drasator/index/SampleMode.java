package com.selrobex.drasator.index;

/**
 * How a sampling iterator draws its samples from an index (see {@link IteratorBuilder.SampleIteratorBuilder}).
 * The native index receives the ordinal of the mode, so constants keep their order.
 */
public enum SampleMode {
	/**
	 * Samples are drawn at random over the whole range of the pattern.
	 */
	RANDOM
}
