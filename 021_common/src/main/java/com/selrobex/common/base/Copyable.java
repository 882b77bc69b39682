package com.selrobex.common.base;

/**
 * An object that can make a copy of itself.
 *
 * @param <T> the type of the copy
 */
public interface Copyable<T> {

	/**
	 * A copy of this object; changes to the copy do not show in this object.
	 */
	T copy();
}
