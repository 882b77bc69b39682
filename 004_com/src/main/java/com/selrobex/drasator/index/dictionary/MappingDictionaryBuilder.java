package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.base.Disposable;
import com.drasator.stark.Value;

/**
 * Builder for {@link MappingDictionary}
 *
 */
public interface MappingDictionaryBuilder extends ValueMapper, Disposable {

	/**
	 * Adds a {@link Value} to the dictionary with the given identifier.
	 *
	 * @param theValue the {@link Value} to store in the database
	 * @param theID the id to associate with the {@link Value}
	 * @throws IllegalArgumentException thrown if the {@link Value} already
	 * exists or the associated index is already mapped to the supplied
	 * {@link Value} or the provided index is invalid (i.e. not positive).
	 */
	void add(final Value theValue, final long theID) throws IllegalArgumentException;

    /**
     * Produces the dictionary holding the values added so far.
     */
    MappingDictionary build();

    /**
     * Does nothing by default. Builders that hold resources override it.
     */
    @Override
    default void dispose() {}
}
