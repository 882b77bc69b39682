package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

public class SortTypeUtils {

	/**
	 * Return the collective {@link SortType} of the endpoints of the generated path.
	 * 
	 * Troll the path sort type letting through any keys that are existing endpoints.  If either endpoint 
	 * is not a variable, or the path is not simply sorted, then the resulting path is not sorted at all.
	 */
	public static SortType forPropertyPath(QueryTerm theStart, QueryTerm theEnd, SortType thePathSortType) {
		// Both endpoints must be variables and the path simply sorted; otherwise no ordering
		// survives.
		if(!isSortable(theStart, theEnd, thePathSortType)) {
			return SortType.UNSORTED;
		}
		else {
			// Only the path sort keys that name an endpoint are kept, so the result is sorted by
			// at most the start and the end.
			return getCompatibleSortType(theStart, theEnd, thePathSortType);
		}
	}

	/**
	 * Return the collective {@link SortType} of the endpoints of the generated path.
	 * 
	 * Troll the path sort type letting through any keys that are existing endpoints.  If either endpoint 
	 * is not a variable, or the path is not simply sorted, then the resulting path is not sorted at all.
	 * A path with a minimum length of zero is sorted by its start.
	 */
	public static SortType forSimplePropertyPath(long theMinLength, QueryTerm theStart, QueryTerm theEnd, SortType thePathSortType) {
		if(!isSortable(theStart, theEnd, thePathSortType)) {
			return SortType.UNSORTED;
		}
		else {
			// A path that may have zero length is reported as sorted by its start whatever the
			// path's own sort keys are; this is checked only after the endpoint and path checks
			// pass.
			if(theMinLength == 0L) {
				return SortType.by(theStart.getName());
			}
			else {
				return getCompatibleSortType(theStart, theEnd, thePathSortType);
			}
		}
	}

	private static boolean isSortable(QueryTerm theStart, QueryTerm theEnd, SortType thePathSortType) {
		return theStart.isVariable() && theEnd.isVariable() && thePathSortType.isSimpleSorted();
	}

	private static SortType getCompatibleSortType(QueryTerm theStart, QueryTerm theEnd, SortType thePathSortType) {
		Collection<Integer> aPathSortKeys = thePathSortType.getSortKeys();
		ImmutableSet.Builder<Integer> aKeysBuilder = ImmutableSet.builder();
		// Start is added before end, so it leads the key order. If both endpoints share a name,
		// the set holds it once. Example: path keys {3, 7, 9}, start 7, end 5 gives {7}.
		if(aPathSortKeys.contains(theStart.getName())) {
			aKeysBuilder.add(theStart.getName());
		}
		if(aPathSortKeys.contains(theEnd.getName())) {
			aKeysBuilder.add(theEnd.getName());
		}
		return SortType.by(aKeysBuilder.build());
	}
}
