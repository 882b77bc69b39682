package com.selrobex.drasator.plan;

/**
 * Enum for setting the outer join type.
 */
public enum OuterType {

	/**
	 * Outer join is not performed
	 */
	None,
	/**
	 * Outer join which employed nested loop joins to perform the join
	 */
	LeftOuter,
	/**
	 * Outer join which employed hash joins to perform the join
	 */
	LeftHashedOuter,

	/**
	 * Outer join where the right table is the outer relation
	 */
	RightOuter;

	/**
	 * Returns whether this join is an outer join
	 */
	public boolean isOuter() {
		// Every value but None counts as outer, RightOuter included.
		return this != None;
	}

	/**
	 * Returns whether this join is specifically a left outer join
	 */
	public boolean isLeftOuter() {
		// Both the nested-loop and the hashed variant count as left outer.
		return this == LeftHashedOuter || this == LeftOuter;
	}

	/**
	 * Returns whether this join is specifically a right outer join
	 */
	public boolean isRightOuter() {
		return this == RightOuter;
	}
}
