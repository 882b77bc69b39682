package com.selrobex.drasator.index;

/**
 * Represents the different types of base/delta indices
 */
public enum NaryIndexType {
	
	/**
	 * One base index type and two delta types, for additions and removals.
	 */
	BASE, DIFF_ADD, DIFF_REM

}
