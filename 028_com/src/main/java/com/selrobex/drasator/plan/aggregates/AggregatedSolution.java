/*
 * Wraps a delegate Solution and keeps a map from aggregates to the variable indexes their results
 * go to. Callers feed each row through evaluateAggregates, then call finalizeAggregates once to
 * write every aggregate's result into the delegate. Copies give the new solution its own aggregate
 * instances so that the two solutions accumulate separately. getAggregatedFactory builds a factory
 * whose variables cover the group-by variables plus the aggregate output variables.
 */
package com.selrobex.drasator.plan.aggregates;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.DelegatingSolution;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.ImmutableSet;

/**
 * Stores {@link Aggregate aggregates} alongside a delegate {@link Solution}; the aggregates are
 * {@link Aggregate#evaluate(ValueSolution) evaluated} via {@link #evaluateAggregates(ValueSolution)}.
 */
public final class AggregatedSolution extends DelegatingSolution {

    /**
     * Keys are the aggregates; values are the delegate variable indexes where each result is
     * written.
     */
    private final ObjectIntMap<Aggregate> mAggregates;

    /**
     * Makes finalizeAggregates run its writes at most once; later calls do nothing.
     */
    private boolean mAggregated = false;

    private AggregatedSolution(final ObjectIntMap<Aggregate> theAggregates, Solution theSolution) {
        super(theSolution);

        mAggregates = theAggregates;
    }

    public static AggregatedSolution createCopy(final ObjectIntMap<Aggregate> theAggregates, Solution theSolution) {
        // Only the aggregates are copied; the given solution is wrapped as is.
        return new AggregatedSolution(copy(theAggregates), theSolution);
    }

    private static ObjectIntMap<Aggregate> copy(final ObjectIntMap<Aggregate> theAggregates) {
        final ObjectIntMap<Aggregate> aAggCopy = new ObjectIntHashMap<>(theAggregates.size());
        for (ObjectIntCursor<Aggregate> c : theAggregates) {
            // Aggregate.copy is documented as a shallow copy.
            aAggCopy.put(c.key.copy(), c.value);
        }
        return aAggCopy;
    }

    @Override
    public Solution copy() {
        return new AggregatedSolution(copy(mAggregates), delegate().copy());
    }

    /**
     * Calls are not forwarded to the delegate.
     */
    @Override
    public void setMultiplicity(long theMult) {
        // no-op
    }

    public void evaluateAggregates(final ValueSolution theSolution) {
        for (ObjectCursor<Aggregate> c : mAggregates.keys()) {
            // Results are discarded; an aggregate records its own failure, for example through
            // AbstractAggregate's failure flag.
            c.value.evaluate(theSolution);
        }
    }

    public void finalizeAggregates(MappingDictionary theDictionary) {
        if (!mAggregated) {
            Solution aSolution = delegate();

            mAggregated = true;

            for (ObjectIntCursor<Aggregate> c : mAggregates) {
                ValueOrError aResult = c.key.get();
                // An error result is written as a null value.
                aSolution.setValue(c.value, aResult.isError() ? null : aResult.value(), theDictionary);
            }
        }
    }

    public ObjectIntMap<Aggregate> getAggregates() {
        return mAggregates;
    }

    @Override
    public String toString() {
        return super.toString() + "; " + mAggregates;
    }

    public static SolutionFactory getAggregatedFactory(SolutionFactory theInternalFactory, int[] theGroupByVars, ObjectIntMap<Aggregate> theAggregates) {
        // ensure distinct
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        for (int aGroupByVar : theGroupByVars) {
            aBuilder.add(aGroupByVar);
        }
        for (IntCursor c : theAggregates.values()) {
            aBuilder.add(c.value);
        }
        return theInternalFactory.variables(aBuilder.build());
    }

}
