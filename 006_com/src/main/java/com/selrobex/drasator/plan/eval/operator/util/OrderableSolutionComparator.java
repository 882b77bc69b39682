/*
 * Orders solutions by their precomputed sort values, position by position in the order of the
 * OrderBy list, and stops at the first position where they differ.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.OrderBy;

import java.util.Comparator;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.algebra.evaluation.util.ValueComparator;

public final class OrderableSolutionComparator implements Comparator<OrderableSolution> {

    private final ValueComparator vCompare = new ValueComparator();

    private final List<OrderBy> mOrderBy;

    public OrderableSolutionComparator(final List<OrderBy> theOrderBy) {
        mOrderBy = theOrderBy;
    }

    @Override
    public int compare(final OrderableSolution o1, final OrderableSolution o2) {
        int aResult = 0;
        int aIndex = 0;
        // The i-th OrderBy governs sort value i, so each solution's sort values must line up with
        // this list; an empty list or values equal at every position give 0.
        for (OrderBy aBy : mOrderBy) {
            Value aFirst = o1.getSortValue(aIndex);
            Value aSecond = o2.getSortValue(aIndex);

            aIndex++;

            aResult = vCompare.compare(aFirst, aSecond);

            if (aResult != 0) {
                // Only a nonzero result is negated, so a descending key turns -1 into 1, while
                // ties fall through to the next key.
                if (!aBy.isAscending()) {
                    aResult *= -1;
                }

                break;
            }
        }

        return aResult;
    }
}
