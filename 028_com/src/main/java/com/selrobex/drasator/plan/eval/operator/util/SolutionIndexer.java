package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * Buckets solutions by their indexed slots. Two solutions that compatible() accepts must get the
 * same index, or lookups would miss matches.
 */
interface SolutionIndexer {

	/**
	 * Determines an index into a table for the specified solution.  Returns -1 if the index could not be computed, otherwise
	 * will return an index (from 0 to size) based on the hash code value and the specified size value
	 *
	 * @param theSolution the solution
	 * @param theSize the size of the buckets
	 * @return the bucket index in the table
	 */
	int getIndex(Solution theSolution, int theSize);

	/**
	 * Compares two solutions for compatibility, where compatible is the same across the relevant indexed attributes
	 *
	 * @param theFirst The first solution
	 * @param theSecond The second solutions
	 *
	 * @return true if they are index'd compatible solutions
	 */
	boolean compatible(Solution theFirst, Solution theSecond);

	/**
	 * Get the list of integers (slots) that this indexer indexes on
	 *
	 * @return an array with the attributes used for indexing
	 */
	int[] getIndexAttributes();
}
