package com.selrobex.drasator.spatial;

/**
 * <p>
 * Spatial features available.
 * </p>
 *
 */
public enum Features {
	/**
	 * This spatial database has not been initialized yet or is in an unknown state.
	 */
	UNKNOWN,

	/**
	 * This spatial database supports only points.
	 */
	POINTS,

	/**
	 * This spatial database supports polygons.
	 */
	POLYGONS;
}
