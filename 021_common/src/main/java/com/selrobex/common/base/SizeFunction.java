package com.selrobex.common.base;

/**
 * Gives the size (in bytes, an estimate) of objects, e.g. to weigh cache entries.
 */
public interface SizeFunction<T> {

	int sizeOf(T theObject);
}
