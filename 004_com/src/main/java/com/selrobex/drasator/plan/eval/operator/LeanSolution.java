package com.selrobex.drasator.plan.eval.operator;

/**
 * Cut down, flyweight representation of a Solution used in Operator trees
 * 
 */
public interface LeanSolution extends Solution {

	/**
	 * Get the raw datastructure containing the ordinal -> var name mapping
	 * 
	 * @return
	 */
	int[] getConversionTable();

	/**
	 * Get the raw datastructure containing variable values
	 * 
	 * @return
	 */
	long[] getRegisters();

	/**
	 * The return type is narrowed so a copy still offers getRegisters() and getConversionTable().
	 */
	@Override
	LeanSolution copy();
}
