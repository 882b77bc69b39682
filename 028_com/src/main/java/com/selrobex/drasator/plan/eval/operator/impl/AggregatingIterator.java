/*
 * Turns a stream of solutions, split into groups by a separator object, into one aggregated
 * solution per round of groups. Each round consumes as many consecutive groups as the aggregate
 * table has rows, and group k is aggregated with row k. The group-by values come from the first
 * solution of the round's first group. Groups are read through a nested iterator that shares the
 * underlying stream, so each group is fully drained before the next one starts. Aggregate results
 * are added to the dictionary and written as ids into one output solution that is reused for every
 * round.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.PeekingIterator;

import java.util.Iterator;

import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link CloseableIterator} that wraps another {@link CloseableIterator} and performs
 * aggregates on the output.
 * </p>
 */
public class AggregatingIterator extends AbstractIterator<Solution> implements CloseableIterator<Solution> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AggregatingIterator.class);

    /**
     * Shared cursor over all groups: both this iterator and each GroupIterator advance it, so its
     * position marks the current group boundary.
     */
    private final CloseableIterator<Solution> mGroupedSolutions;
    /**
     * Maps each aggregate prototype, looked up by the original array element rather than its
     * per-group copy, to the variable index that receives its result.
     */
    private final ObjectIntMap<Aggregate> mAggregates;
    private final int[] mGroupByVars;
    private final MappingDictionary mDictionary;
    /**
     * Row k lists the aggregates applied to the k-th group of a round; the number of rows is the
     * number of groups folded into one output solution.
     */
    private final Aggregate[][] mGroupsForAggregation;
    /**
     * Compared by identity in GroupIterator, so only this exact instance ends a group, not an
     * equal solution.
     */
    private final Solution mSeparator;
    /**
     * One wrapper rebound to each input row in turn, so aggregates see dictionary values without a
     * new object per row.
     */
    private final ValueSolution mValueSolution;
    /**
     * Reused for every output, so a returned solution is overwritten by the next call and must be
     * consumed first.
     */
    private final Solution mAggregatedSolution;

    /**
     * Position within the current round; it is 0 between calls because it is reset before each
     * return.
     */
    private int mGroupIndex = 0;

    public AggregatingIterator(CloseableIterator<Solution> theGroupedSolutions,
                               Solution theSeparator,
                               SolutionFactory<?> theFactory,
                               ObjectIntMap<Aggregate> theAggregates,
                               int[] theGroupByVars,
                               MappingDictionary theDictionary,
                               Aggregate[][] theGroupsForAggregation) {
        mGroupedSolutions = theGroupedSolutions;
        mAggregates = theAggregates;
        mGroupByVars = theGroupByVars;
        mDictionary = theDictionary;
        mGroupsForAggregation = theGroupsForAggregation;
        mSeparator = theSeparator;
        mValueSolution = new ValueSolution(null, mDictionary);

        // The output holds exactly the group-by variables plus every aggregate target variable.
        mAggregatedSolution = getFactory(theFactory, theGroupByVars, theAggregates).newSolution();
    }

    /**
     * Collects group-by and aggregate target indexes into a set, so an index in both lists is
     * counted once, and narrows the factory to them.
     */
    private SolutionFactory<?> getFactory(SolutionFactory<?> theSolutionFactory, int[] theGroupVars, ObjectIntMap<Aggregate> theAggregates) {
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        for (int aVar : theGroupVars) {
            aBuilder.add(aVar);
        }
        for (IntCursor aCursor : theAggregates.values()) {
            aBuilder.add(aCursor.value);
        }
        return theSolutionFactory.variables(aBuilder.build());
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    protected Solution computeNext() {
        while (mGroupedSolutions.hasNext()) {
            PeekingIterator<Solution> aGroupIterator = new GroupIterator();
            Aggregate[] aAggregates = mGroupsForAggregation[mGroupIndex];
            // Group-by values are taken only at the start of a round, from the first solution of
            // its first group, via peek so that solution is still aggregated.
            if (mGroupIndex == 0) {
                Solution aFirstInGroup = aGroupIterator.peek();
                for (int aVar : mGroupByVars) {
                    mAggregatedSolution.set(aVar, aFirstInGroup.get(aVar));
                }
            }
            // Draining the whole group here is what leaves the shared cursor just past the
            // separator for the next GroupIterator.
            aggregateGroup(aGroupIterator, aAggregates);
            mGroupIndex++;
            // For example, with two aggregate rows the first group only fills its targets and the
            // second completes the round and returns the solution. If input runs out mid-round,
            // the partial result is dropped.
            if (mGroupIndex >= mGroupsForAggregation.length) {
                mGroupIndex = 0;
                return mAggregatedSolution;
            }
        }
        return endOfData();
    }

    private void aggregateGroup(Iterator<Solution> theGroup, Aggregate[] theAggregates) {
        // Fresh copies give each group its own aggregate state, so totals from one group never
        // leak into the next.
        Aggregate[] aAggregates = copyAggregates(theAggregates);
        LOGGER.trace("Aggregating group");
        while (theGroup.hasNext()) {
            Solution aSolution = theGroup.next();
            LOGGER.trace("Aggregating group: next solution {}", aSolution);
            mValueSolution.set(aSolution, mDictionary);
            for (Aggregate aAgg : aAggregates) {
                aAgg.evaluate(mValueSolution);
            }
        }
        for (int i = 0; i < aAggregates.length; i++) {
            try {
                Aggregate aAgg = aAggregates[i];
                Value aAggValue = aAgg.get();
                // The target is looked up with the original aggregate at the same index, because
                // the copy is a different object and may not be a map key.
                int aTargetVar = mAggregates.get(theAggregates[i]);
                // A null aggregate value is stored as id 0; otherwise the value is added to the
                // dictionary and its id is stored.
                mAggregatedSolution.set(aTargetVar, aAggValue == null ? 0 : mDictionary.add(aAggValue));
            }
            catch (ExpressionEvaluationException theE) {
                LOGGER.trace("Aggregation error", theE);
                // An evaluation error affects only this aggregate: its target gets 0 and the
                // remaining aggregates are still written.
                mAggregatedSolution.set(mAggregates.get(theAggregates[i]), 0);
            }
        }
        LOGGER.trace("Aggregating group: output {}", mAggregatedSolution);
    }

    private Aggregate[] copyAggregates(Aggregate[] theAggregates) {
        Aggregate[] aCopies = new Aggregate[theAggregates.length];
        for (int i = 0; i < theAggregates.length; i++) {
            aCopies[i] = theAggregates[i].copy();
        }
        return aCopies;
    }

    @Override
    public void close() {
        // Closing releases the wrapped grouped stream; any GroupIterator reads from that same
        // stream.
        mGroupedSolutions.close();
    }

    /**
     * Reads solutions of the current group from the shared cursor and stops at the separator or at
     * input end. The separator is consumed but never returned.
     */
    private class GroupIterator extends AbstractIterator<Solution> implements PeekingIterator<Solution> {
        @Override
        protected Solution computeNext() {
            if (mGroupedSolutions.hasNext()) {
                Solution aNext = mGroupedSolutions.next();
                return (aNext == mSeparator) ? endOfData() : aNext;
            }
            return endOfData();
        }
    }
}
