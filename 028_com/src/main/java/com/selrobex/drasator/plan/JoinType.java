package com.selrobex.drasator.plan;

/**
 * Enumeration of the different implementations of the joins offered.
 *
 */
public enum JoinType {
	/** Perform a hash join. */
	Hash,
	DirectHash,
	/**
	 * Perform a grace hash join. Used when the cardinality of the inputs is
	 * much larger than available memory
	 */
	GraceHash,
	/** Perform a join of sorted inputs. */
	Merge,
	/** Perform the join via a nested scan. */
	NestedLoop,
	/** Perform a nested loop join, but use the left side of the join to generate a scan for the right. */
	Bind,
	/**
	 * Perform a sort merge join.
	 */
	SortMerge;

	/**
	 * Convenience method for retrieving a JoinType from a String input (ignoring case)
	 * @param theName the name of the join type
	 * @return the matching join type, or null if there is none
	 */
	public static JoinType fromCaseInsensitiveString(final String theName) {

		// Matching ignores case. A null or unknown name matches nothing, and the method returns
		// null rather than throwing.
		for (JoinType jt : values()) {
			if (jt.name().equalsIgnoreCase(theName)) {
				return jt;
			}
		}

		return null;
	}
}
