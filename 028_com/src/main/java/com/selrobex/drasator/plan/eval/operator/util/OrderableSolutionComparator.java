package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import java.util.Comparator;
import java.util.List;

/**
 * Comparator for OrderableSolution objects.  Only compares the 0-k index'd values.
 */
public final class OrderableSolutionComparator implements Comparator<OrderableSolution> {

	private final ValueComparator vCompare = ValueComparator.EXTENDED;

	private final List<OrderBy> mOrderBy;

	public OrderableSolutionComparator(final List<OrderBy> theOrderBy) {
		mOrderBy = theOrderBy;
	}

	@Override
	public int compare(final OrderableSolution o1, final OrderableSolution o2) {
		int aResult = 0;

		int aIndex = 0;
		// Keys are tried in ORDER BY order, and the first one that gives a real non-zero result
		// decides. A descending key flips its sign. If every key ties or errors, 0 is returned, so
		// the solutions count as equal.
		for (final OrderBy aBy : mOrderBy) {
			final Value aFirst = o1.getSortValue(aIndex);
			final Value aSecond = o2.getSortValue(aIndex);
			aIndex++;

			final ValueOrError.Int aCmpResult = vCompare.compare(aFirst, aSecond);
			if (aCmpResult.isError()) {
				// errors sort equal to any other value.. so move on to the next
				continue;
			}

			aResult = aCmpResult.intValue();
			if (aResult == 0) {
				// no decision here, so move on
				continue;
			}

			if (!aBy.isAscending()) {
				aResult *= -1;
			}

			break;
		}

		return aResult;
	}
}
