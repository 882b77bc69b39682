/*
 * Wraps one grouped solution together with the aggregates computed for it, each mapped to the
 * variable index that receives its result. Each solution in the group is fed to every aggregate
 * through evaluateAggregates. finalizeAggregates then writes each result into the wrapped solution
 * as a dictionary id, once only. Copies duplicate every aggregate so that separate groups never
 * share running state. getAggregatedFactory builds the factory for these solutions over the
 * group-by variables plus the aggregate output variables.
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

public final class AggregatedSolution extends DelegatingSolution {

    /**
     * Keys are aggregates with their own running state; values are the variable indexes their
     * results are written to.
     */
    private final ObjectIntMap<Aggregate> mAggregates;

    /**
     * Guards finalizeAggregates so results are written at most once, even if it is called again.
     */
    private boolean mAggregated = false;

    private AggregatedSolution(ObjectIntMap<Aggregate> theAggregates, Solution theSolution) {
        super(theSolution);

        mAggregates = theAggregates;
    }

    /**
     * Each aggregate is copied, so the caller's template map keeps its state; the given solution
     * is wrapped without copying.
     */
    public static AggregatedSolution createCopy(ObjectIntMap<Aggregate> theAggregates, Solution theSolution) {
        return new AggregatedSolution(copy(theAggregates), theSolution);
    }

    private static ObjectIntMap<Aggregate> copy(ObjectIntMap<Aggregate> theAggregates) {
        ObjectIntMap<Aggregate> aAggCopy = new ObjectIntHashMap<>(theAggregates.size());

        for (ObjectIntCursor<Aggregate> c : theAggregates) {
            // The output variable index is kept, so the copy writes results to the same variables.
            aAggCopy.put(c.key.copy(), c.value);
        }

        return aAggCopy;
    }

    @Override
    public Solution copy() {
        return new AggregatedSolution(copy(mAggregates), delegate().copy());
    }

    /**
     * Multiplicity is taken from the individual solutions fed to the aggregates, not from this
     * wrapper, so setting it here has no effect.
     */
    @Override
    public void setMultiplicity(long theMult) {
        // not meaningful
    }

    /**
     * Evaluates all the aggregates for the ValueSolution
     *
     * @param theSolution the solution to evaluate for aggregates.
     */
    public void evaluateAggregates(ValueSolution theSolution) {
        // Every aggregate sees the same solution; their returned results are ignored here, since
        // errors are kept inside each aggregate and surface later through get().
        for (ObjectCursor<Aggregate> c : mAggregates.keys()) {
            c.value.evaluate(theSolution);
        }
    }

    public void finalizeAggregates(MappingDictionary theDictionary) {

        if (!mAggregated) {
            Solution aSolution = delegate();
            mAggregated = true;

            for (ObjectIntCursor<Aggregate> c : mAggregates) {
                // An aggregate in an error state yields an error here; that result is stored as id
                // 0, and any other value is added to the dictionary and stored by its id.
                ValueOrError aResult = c.key.get();

                // if the aggregate went into an error state at any time, this goes wrong
                // FIXME need a way to indicate an error state (if anyone ever actually ends up looking at it)
                aSolution.set(c.value, (aResult.isError() ? 0L : theDictionary.add(aResult.value())));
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


    /**
     * The variables are the group-by variables followed by the aggregate output variables; a set
     * is used, so an index that appears in both is included only once.
     */
    public static SolutionFactory getAggregatedFactory(SolutionFactory theInternalFactory, int[] theGroupByVars, ObjectIntMap<Aggregate> theAggregates) {
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        for (int aGroupByVar : theGroupByVars) {
            aBuilder.add(aGroupByVar);
        }
        for (IntCursor c :theAggregates.values()) {
            aBuilder.add(c.value);
        }
        return theInternalFactory.variables(aBuilder.build());
    }
}
