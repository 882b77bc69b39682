package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.dictionary.MappingDictionary;

/**
 * Describes a single equality relationship between two database values, one of which is canonical and the other mapped
 * to the canonical.
 */
public interface EqualityTuple {

	/**
	 * Return the non-canonical ID in the two-tuple.
	 * @return the ID
	 */
	public long getID();

	/**
	 * Return the canonical ID in the two-tuple.
	 * @return the ID
	 */
	public long getCanonical();

	/**
	 * Print the tuple as a string, using the passed mapper when performing any lookups.
	 */
	String toString(MappingDictionary theDictionary);
}
