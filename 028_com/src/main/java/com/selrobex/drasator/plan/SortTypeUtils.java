package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

public class SortTypeUtils {

	/**
	 * Computes the sort type over the start and end terms of a property path from the sort type of the path
	 */
	public static SortType forPropertyPath(QueryTerm theStart, QueryTerm theEnd, SortType thePathSortType) {
		// A constant end has no variable to sort on. The result keeps only the start and/or end
		// names that the path is sorted by. If it keeps neither, by() on the empty set gives
		// UNSORTED.
		if (thePathSortType.isSimpleSorted() && !theStart.isConstant() && !theEnd.isConstant()) {
			Collection<Integer> aPathSortKeys = thePathSortType.getSortKeys();
			ImmutableSet.Builder<Integer> aKeysBuilder = ImmutableSet.builder();
			if (aPathSortKeys.contains(theStart.getName())) {
				aKeysBuilder.add(theStart.getName());
			}
			if (aPathSortKeys.contains(theEnd.getName())) {
				aKeysBuilder.add(theEnd.getName());
			}
			return SortType.by(aKeysBuilder.build());
		}
		else {
			return SortType.UNSORTED;
		}
	}
}
