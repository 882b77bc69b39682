package com.selrobex.drasator.index.dictionary;

import com.drasator.stark.Value;

import java.io.IOException;

/**
 * Mapper of Values to numeric IDs.
 */
public interface ValueMapper {

	/**
	 * Add the Value to this Mapper. <br>
	 * Will return the numeric ID of the Value.
	 */
	long add(final Value theValue);

	/**
	 * Persist the Mapper.
	 */
	void persist() throws IOException;

	/**
	 * Return the number of Values that have been added.
	 */
	long size();
}
