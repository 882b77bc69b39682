package com.selrobex.drasator.index;

/**
 *
 * Simple interface for client-defined functionality that will be called for every added triple.
 *
 */
public interface AddListener<T> {

	/**
	 * Called by the Index for every added statement in a set of statements being added
	 *
	 * @param theReadable the triple being added
	 */
	void added(T theReadable);

	/**
	 * Called by the index after the set of triples to be added have all been added
	 */
	void finish();

}
