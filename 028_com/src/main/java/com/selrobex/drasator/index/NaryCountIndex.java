package com.selrobex.drasator.index;

/**
 * An extension of the NaryIndex which also provides counts
 */
public interface NaryCountIndex<C extends IndexCount> extends NaryIndex<C> {
	/**
	 * Returns the count this index records for the given element.
	 */
	long count(C theCount);
}
