package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Value;

/**
 * <p>Interface which maps RDF values to unique ids.</p>
 * 
 */
public interface MappingDictionary extends Iterable<Value> {
	/**
	 * Adds {@code theValue} to the dictionary, if it does not already exist and returns the ID
	 * of the value.  Note: Assigned IDs are not necessarily sequential.
	 *
	 * @param theValue
	 * @return the ID of the value
	 * @throws NullPointerException If <code>theValue</code> is <code>null</code>
	 */
	long add(Value theValue) throws NullPointerException;
	
	/**
	 * Returns the id associated with the specified value, or
	 * {@code -3} if it does not exist.
	 *
	 *
	 * @param value the value to lookup
	 * @return the id for the value or {@code -3}
	 */
	long getID(Value value);
	
	/**
	 * Returns the value associated with the specified id, or null if it does
	 * not exist.
	 *  
	 *
	 * @param index the id to lookup
	 * @return the value for the id or null if none exists
	 */
	Value getValue(long index);

    /**
     * Returns the value associated with the specified id, or null if it does
     * not exist.
     *  
     *
     * @param index the id to lookup
     * 
     * @param theUseCache   whether or not the search for values can use a cache in memory
     * @return the value for the id or null if none exists
     */
    Value getValue(long index, boolean theUseCache);

	
	/**
	 * Returns the number of values in the dictionary.
	 *
	 * @return the number of values in the dictionary
	 */
	long size();
	
	/**
	 * Makes new values available.
	 * 
	 * @throws IOException If there is an issue while persisting the values. 
	 */
	void persist() throws IOException;

	/**
	 * Closes the dictionary
	 * 
	 * @throws IOException If there is an issue closing.
	 */
	void close() throws IOException;

	/**
	 * Returns an iterator over the non-repeated values and their ids in the dictionary. 
	 * The order of iteration is not specified and may vary between different dictionary instances.
	 * 
	 * @return an iterator over the values in the dictionary.
	 */
	Iterator<ObjectLongCursor<Value>> entries();
}
