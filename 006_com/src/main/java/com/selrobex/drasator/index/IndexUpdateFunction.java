package com.selrobex.drasator.index;

import com.selrobex.common.base.BinaryFunction;

/**
 * Takes the stored value and the incoming one and returns the value to keep.
 */
public interface IndexUpdateFunction<T> extends BinaryFunction<T, T, T>{

	/**
	 * Indicates whether this function adds values that are missing from the index.
	 * 
	 * @return <code>true</code> if missing values are added by this function.
	 */
	public boolean addsMissing();
}
