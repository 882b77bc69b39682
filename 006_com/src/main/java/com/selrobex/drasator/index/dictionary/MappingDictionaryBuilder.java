package com.selrobex.drasator.index.dictionary;

import org.openrdf.model.Value;

/**
 * <p>Interface which maps RDF values to unique ids in the process of generating a {@link
 * MappingDictionary}.</p>
 * 
 */
public interface MappingDictionaryBuilder {
	/**
	 * Adds {@code theValue} to the dictionary, if it does not already exist and returns the id
	 * of the value.  Note: Assigned IDs are not necessarily sequential.
	 *
	 * @param theValue The value to add
	 * @return the id for the value
	 */
	public long map(Value theValue);
	
	/**
	 * Maps {@code theValue} to {@code theIndex}, overriding any mapping for {@code theValue}
	 * or {@code theIndex} which might already exists.
	 *
	 * @param theValue The value to map to {@code theIndex}
	 * @param theIndex The id to which {@code theValue} is mapped
	 * @throws IllegalArgumentException If the dictionary doesn't allow mappings
	 */
	public void map(Value theValue, long theIndex) throws IllegalArgumentException;

	/**
	 * Returns the number of currently mapped values.
	 *
	 * @return the number of mapped values
	 */
	public long size();

	/**
	 * Returns the underlying mapping dictionary.
	 *
	 * @return The built mapping dictionary
	 */
	public MappingDictionary build();
}
