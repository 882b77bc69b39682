package com.selrobex.drasator.db.tx;

import com.selrobex.common.base.ChangeType;

/**
 * The kind of change carried by one logged transaction record; TxFormats stores it as a
 * length-prefixed byte array.
 */
public enum IndexChange implements ChangeType {
	/**
	 * A change which repesents the addition of data to one or more indexes 
	 */
	Add, 
	/**
	 * A change which represents the deletion of data from one or more indexes
	 */
	Remove,
	/**
	 * A change which represents the removal of all data from a specifically named index
	 */
	ClearContext,
	/**
	 * A change which represents the removal of all data from all indexes
	 */
	ClearAll
}
