package com.selrobex.drasator;

/**
 * Key/value view where get's return type is chosen by the caller and not checked against the
 * stored value.
 */
public interface Status {

	/**
	 * @return the set of keys in the status
	 */
	Iterable<String> keys();

	/**
	 * @return true if key exists in the status, false otherwise
	 */
	boolean contains(String theKey);

	/**
	 * Returns the type bound value for the key, or null if the key is not present
	 * 
	 * @return The value for key
	 */
	<V> V get(String theKey);
}
