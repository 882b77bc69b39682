/*
 * Collapses a group of solutions into one aggregated row. Each added solution is wrapped with the
 * mapping dictionary and fed to every aggregate function, while the first one added is copied and
 * kept as the row template. Reading the row writes each function's current result into that
 * template at its target index, so the sequence holds at most one solution.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.AggregateFunction;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.Map;

import org.openrdf.model.Value;

public final class AggregatedSolutionSequence implements MutableSolutionSequence {

    /**
     * Mapping of aggregate calculation result to which we write our results
     */
    private final Map<Integer, AggregateFunction> mAggregates;

    /**
     * For now, all the rows are the same
     */
    private Solution mSolution;

    /**
     * MappingDictionary used to create solutions that we return
     */
    private final MappingDictionary mMappingDictionary;

    /**
     * Each Aggregate is asked for a fresh function, keyed by the solution index its result goes
     * to; the given solution is then added, so a non-null argument leaves the sequence holding one
     * row.
     */
    public AggregatedSolutionSequence(final Solution theSolution, final MappingDictionary theMappingDictionary, final Map<Integer, Aggregate<?>> theAggregates) {
        mMappingDictionary = theMappingDictionary;
        mAggregates = Maps.newHashMap();
        for (Map.Entry<Integer, Aggregate<?>> aEntry : theAggregates.entrySet()) {
            mAggregates.put(aEntry.getKey(), aEntry.getValue().get());
        }

        add(theSolution);
    }

    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();

        aBuilder.append("AggregatedSequence(");
        aBuilder.append(Joiner.on(", ").withKeyValueSeparator(" <- ").join(mAggregates));
        aBuilder.append(")");

        return aBuilder.toString();
    }

    @Override
    public boolean add(final Solution theSoln) {
        if (theSoln == null) {
            return false;
        }

        if (mSolution == null) {
            // Only the first solution becomes the template; later ones just update the aggregates.
            mSolution = theSoln.copy();
        }

        // The aggregates receive the solution wrapped together with the dictionary, not the raw
        // solution.
        ValueSolution aSoln = new ValueSolution(theSoln, mMappingDictionary);

        for (AggregateFunction aAggregate : mAggregates.values()) {
            aAggregate.apply(aSoln);
        }


        return true;
    }

    @Override
    public void close() throws OperatorException {
        // empty
    }

    @Override
    public boolean remove(final Solution theSoln) {
        throw new UnsupportedOperationException("Cannot remove a Solution from an aggregate");
    }

    @Override
    public boolean contains(final Solution theSolution) {
        // Compares against the stored template, which getAggregatedSolution overwrites in place
        // with the aggregate results.
        return mSolution.equals(theSolution);
    }

    @Override
    public boolean isEmpty() {
        return mSolution == null;
    }

    @Override
    public long size() {
        // Either 0 or 1, since every added solution folds into the one row.
        return isEmpty() ? 0 : 1;
    }

    @Override
    public Iteration<Solution, OperatorException> iteration() {
        return mSolution == null ? Iterations.<Solution, OperatorException>emptyIteration() : Iterations.singletonIteration(getAggregatedSolution());
    }

    public Solution getAggregatedSolution() {
        Solution aSoln = mSolution;

        if (aSoln != null) {
            for (Map.Entry<Integer, AggregateFunction> aEntry : mAggregates.entrySet()) {
                // For an entry 3 -> f, f's current value is added to the dictionary and the
                // returned id is set at index 3 of the template, so each call reflects all
                // solutions added so far.
                final Value aResult = aEntry.getValue().getValue();

                // a missing result is stored as id 0
                aSoln.set(aEntry.getKey(), aResult == null ? 0L : mMappingDictionary.add(aResult));
            }

            aSoln.setMultiplicity(1); // It is only going to be one for an aggregate
        }

        return aSoln;
    }
}
