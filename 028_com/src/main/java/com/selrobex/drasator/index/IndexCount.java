package com.selrobex.drasator.index;

/**
 * An element of a count index: a key in a context together with the number of statements it stands for.
 */
public interface IndexCount extends SupportsContext {

	/**
	 * Get the number of statements counted for this element
	 */
	long getCount();
}
