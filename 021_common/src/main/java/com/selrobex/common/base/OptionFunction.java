package com.selrobex.common.base;

/**
 * Something that gives the value of an {@link Option}.
 */
public interface OptionFunction {

	/**
	 * The value of the option, or its default value when none is set.
	 */
	<V> V get(Option<V> theOption);
}
