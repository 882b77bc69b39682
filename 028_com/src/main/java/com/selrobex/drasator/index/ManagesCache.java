/*
 * Declares a single hook, dirtyCache, with no arguments or result.
 */
package com.selrobex.drasator.index;

public interface ManagesCache {
	void dirtyCache();
}
