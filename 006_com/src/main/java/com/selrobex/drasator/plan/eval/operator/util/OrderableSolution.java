/*
 * Pairs a solution with its precomputed sort values, one per ordering expression, in the same
 * order. The transform function fills that array by evaluating each expression against a
 * ValueSolution it reuses across calls. A failed evaluation yields an array of nulls. A copy gets
 * a copy of the solution but shares the sort array. Multiplicity changes are written straight to
 * the wrapped solution.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Function;

import java.util.List;

import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* A solution paired with its precomputed sort values.
*/
public final class OrderableSolution implements Copyable<OrderableSolution> {

    /**
     * Index i holds the value of the i-th ordering expression, or null when it is unbound or
     * evaluation failed.
     */
    private final Value[] mSortValues;
    private final Solution mSoln;

    public OrderableSolution(Value[] theSortValues, Solution theSoln) {
        mSortValues = theSortValues;
        mSoln = theSoln;
    }

    OrderableSolution(OrderableSolution theOrderableSolution) {
        // Only the solution is copied; both objects share one sort array, so writing into it
        // through either is seen by the other.
        mSoln = theOrderableSolution.mSoln.copy();
        mSortValues = theOrderableSolution.mSortValues;
    }

    @Override
    public OrderableSolution copy() {
        return new OrderableSolution(this);
    }

    @Override
    public String toString() {
        return mSoln.toString();
    }

    public Value[] getSortValues() {
        return mSortValues;
    }

    public Value getSortValue(int theIndex) {
        return mSortValues[theIndex];
    }

    public Solution solution() {
        return mSoln;
    }

    /**
     * Changes the wrapped solution in place, so any other holder of the same Solution sees the new
     * multiplicity.
     */
    public void incrementMultiplicity(long theIncrement) {
        mSoln.setMultiplicity(mSoln.getMultiplicity() + theIncrement);
    }

    public static Function<Solution, OrderableSolution> transform(MappingDictionary theDict, List<OrderBy> theOrder) {
        return new ToOrderableSoln(theDict, theOrder);
    }

    private static class ToOrderableSoln implements Function<Solution, OrderableSolution> {

        private static final Logger LOGGER = LoggerFactory.getLogger(ToOrderableSoln.class);

        private final List<OrderBy> mOrderBy;
        private final MappingDictionary mMappingDictionary;

        /**
         * Created on the first apply and reloaded for each later solution instead of being
         * reallocated.
         */
        private ValueSolution mValSoln;

        public ToOrderableSoln(MappingDictionary theDict, List<OrderBy> theOrder) {
            mOrderBy = theOrder;
            mMappingDictionary = theDict;
        }

        @Override
        public OrderableSolution apply(Solution theSolution) {
            try {
                if (mValSoln == null) {
                    mValSoln = new ValueSolution(theSolution, mMappingDictionary);
                }
                else {
                    mValSoln.set(theSolution, mMappingDictionary);
                }

                int aIndex = 0;

                Value[] aValues = new Value[mOrderBy.size()];

                for (OrderBy aBy : mOrderBy) {
                    // Each provider is rebound on every call, so it reads this function's
                    // ValueSolution even if something else bound it in the meantime.
                    aBy.getProvider().setSolution(mValSoln);

                    Value aValue = aBy.getProvider().get();

                    // Unbound values are stored as null; for two expressions where only the first
                    // is bound, the array is {value, null}.
                    aValues[aIndex] = aValue != ValueProviders.VALUE_NOT_BOUND ? aValue : null;

                    aIndex++;
                }

                return new OrderableSolution(aValues, theSolution);
            }
            catch (ValueProviderException e) {
                // Any failure discards values already computed: if the first expression succeeds
                // and the second throws, both entries end up null.
                LOGGER.error("Got VPE when trying to order results: {}", e.getMessage());
                return new OrderableSolution(new Value[mOrderBy.size()], theSolution);
            }
        }
    }
}
