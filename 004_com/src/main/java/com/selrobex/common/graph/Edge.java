package com.selrobex.common.graph;

/**
 * An edge of a {@link Graph}: its two ends and a label (which may be null).
 */
public interface Edge<V, E> {

	V getStart();

	V getEnd();

	E getLabel();

	/**
	 * The end of the edge that is not the given one, or null if the given vertex is not an end
	 */
	V getOtherEnd(V theOneEnd);
}
