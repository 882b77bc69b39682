package com.selrobex.drasator.graph.collections;

import java.util.Set;

/**
 * <p>An interface for a {@link Map} like structure where there is no requirement to synchronize externally
 * for iteration reasons.</p>
 * 
 */
public interface FailSafeIterationDictionary<K, V> extends Iterable<V>  {
	
	/**
	 * Adds a key value mapping.
	 */
	void putEntry(K theKey, V theValue);
	
	/**
	 * Removes a specific key value mapping.
	 */
	void removeEntry(K theKey, V theValue);
	
	/**
	 * Removes all mappings for the provided key.
	 */
	void removeEntries(K theKey);
	
	/**
	 * Returns the size of this dictionary.
	 */
	int size();
	
	/**
	 * Removes all key value mappings from this dictionary.
	 */
	void clear();
	
	/**
	 * Return the set of keys in this dictionary.
	 */
	Set<K> keySet();
	

}
