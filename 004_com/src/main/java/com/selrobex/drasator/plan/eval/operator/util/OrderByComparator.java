package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares two solutions using a list of OrderBy variables and expressions.
 *
 * The list of OrderBy's determine which expressions to use and in what order,
 * such that the first's expression is evaluated first and if equal, the next is
 * then evaluated, and so on until a non-zero result is reached, or all are
 * evaluated.
 *
 * Mappings used to convert the longs in the Solutions to real values.
 */
public final class OrderByComparator implements Comparator<Solution> {
    private static final Logger LOGGER = LoggerFactory.getLogger(OrderByComparator.class);

    private final ValueComparator vCompare = ValueComparator.EXTENDED;
    private final ValueSolution mSoln;
    private final List<OrderBy> mOrdering;
    private final MappingDictionary mMappings;

    public OrderByComparator(final List<OrderBy> theOrdering,
                             final MappingDictionary theMappings) {
        // One ValueSolution is reused for every comparison. It is rebound to each side just before
        // that side's expression is evaluated, so the first result must be taken before the second
        // rebind.
        mSoln = new ValueSolution(null, theMappings);
        mMappings = theMappings;
        mOrdering = theOrdering;
    }

    @Override
    public int compare(Solution theSolution, Solution theSolution2) {
        try {
            int aResult = 0;

            // Keys are tried in list order. A later key is consulted only when every earlier one
            // compares equal.
            for (OrderBy aBy : mOrdering) {
                mSoln.set(theSolution, mMappings);
                ValueOrError aFirst = aBy.getExpression().evaluate(mSoln).orElse(null);
                mSoln.set(theSolution2, mMappings);
                ValueOrError aSecond = aBy.getExpression().evaluate(mSoln).orElse(null);

                // A key with no value on one side orders that solution first; no value on both
                // sides compares equal.
                if (aFirst == null || aSecond == null) {
                    if (aFirst == aSecond) {
                        continue;
                    }
                    aResult = aFirst == null ? -1 : 1;
                    if (!aBy.isAscending()) {
                        aResult *= -1;
                    }
                    return aResult;
                }

                // An evaluation error on either side orders the first solution before the second;
                // the same applies when any exception occurs.
                if (aFirst.isError() || aSecond.isError()) {
                    return -1;
                }

                ValueOrError.Int aResultOrError = vCompare.compare(aFirst.value(), aSecond.value());
                if (aResultOrError.isError()) {
                    // Values that cannot be compared sort equal on this key, whichever comes first,
                    // as in OrderableSolutionComparator, so the next key decides.
                    continue;
                }

                if (aResultOrError != ValueOrError.Zero) {
                    aResult = aResultOrError.intValue();
                    if (!aBy.isAscending()) {
                        aResult *= -1;
                    }
                    return aResult;
                }
            }

            return aResult;
        }
        catch (Exception e) {
            // Exceptions are logged and swallowed so a single bad row does not abort the sort.
            LOGGER.error("Exception trying to order results", e);
            return -1;
        }
    }
}
