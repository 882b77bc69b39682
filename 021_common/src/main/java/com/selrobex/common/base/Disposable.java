package com.selrobex.common.base;

/**
 * An object holding resources that must be given back by calling {@link #dispose()} once it is no
 * longer used.
 */
public interface Disposable {

	/**
	 * Give back the resources held by this object
	 */
	void dispose();
}
