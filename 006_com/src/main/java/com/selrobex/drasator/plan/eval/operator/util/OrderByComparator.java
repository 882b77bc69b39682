/*
 * Orders solutions by a list of ordering expressions, each evaluated through a provider that reads
 * one shared ValueSolution. Each comparison loads the first solution, reads the value, then loads
 * the second and reads again. The first expression that yields different values decides the
 * result, negated for a descending expression. Unbound values are compared as null. If evaluation
 * fails, the comparison is repeated one value at a time, and any value that fails is treated as
 * null.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Comparator;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.algebra.evaluation.util.ValueComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Compares solutions by the values of the given ordering expressions, in order.
*/
public final class OrderByComparator implements Comparator<Solution> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrderByComparator.class);

    private final ValueComparator vCompare = new ValueComparator();
    private final ValueSolution mSoln;
    private final List<OrderBy> mOrdering;
    private final MappingDictionary mMappings;

    public OrderByComparator(List<OrderBy> theOrdering, MappingDictionary theMappings) {
        // Starts with no solution; compare loads one before every provider read.
        mSoln = new ValueSolution(null, theMappings);
        mMappings = theMappings;
        mOrdering = theOrdering;

        // Binds every provider to the shared solution once, so later reads only need the solution
        // reloaded.
        for (OrderBy aBy : mOrdering) {
            aBy.getProvider().setSolution(mSoln);
        }
    }

    @Override
    public int compare(Solution theSolution, Solution theSolution2) {
        try {
            int aResult = 0;

            for (OrderBy aBy : mOrdering) {
                // Both solutions share mSoln, so it must be reloaded before each read; otherwise
                // the second read would see the first solution's values.
                mSoln.set(theSolution, mMappings);
                Value aValue = aBy.getProvider().get();

                Value aFirst = aValue != ValueProviders.VALUE_NOT_BOUND ? aValue : null;

                mSoln.set(theSolution2, mMappings);

                aValue = aBy.getProvider().get();

                Value aSecond = aValue != ValueProviders.VALUE_NOT_BOUND ? aValue : null;

                aResult = vCompare.compare(aFirst, aSecond);

                if (aResult != 0) {
                    if (!aBy.isAscending()) {
                        // An ascending result of -1 becomes 1 for a descending expression.
                        aResult *= -1; // flip the result
                    }

                    return aResult;
                }
            }

            // Reached only when every expression compared equal, so the result is 0.
            return aResult;
        }
        catch (ValueProviderException e) {
            // The error is logged and the solutions are compared again with failing values taken as unbound.
            LOGGER.error("Got VPE when trying to order results: {}", e.getMessage());
            // A failure now affects only the value that failed. If the first expression fails for
            // one solution, that value becomes null and is still compared against the other
            // solution's value.
            for (OrderBy aBy : mOrdering) {
                int aResult = vCompare.compare(valueOf(aBy, theSolution), valueOf(aBy, theSolution2));
                if (aResult != 0) {
                    return aBy.isAscending() ? aResult : -aResult;
                }
            }
            return 0;
        }
    }

    /**
     * Returns null both for an unbound value and for one whose evaluation throws.
     */
    private Value valueOf(OrderBy theBy, Solution theSolution) {
        try {
            mSoln.set(theSolution, mMappings);
            Value aValue = theBy.getProvider().get();
            return aValue != ValueProviders.VALUE_NOT_BOUND ? aValue : null;
        }
        catch (ValueProviderException e) {
            return null;
        }
    }
}
