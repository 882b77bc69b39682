/*
 * Builds aggregate solution tables for grouped evaluation. The factory holds the group-by
 * variables, the aggregates, a dictionary and a solution factory, and get returns a new builder on
 * each call. Each builder indexes solutions by the group-by variables and inserts them through an
 * aggregating inserter with distinct filters. build wraps the finished linked table with
 * AggregateSolutionTable.lazy, passing the same dictionary.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.operator.AggregateSolutionTable;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Map;

public class AggregatedLinkedSolutionTableBuilderFactory extends LinkedSolutionLookupTable.AbstractLinkedSolutionBuilderFactory<AggregateSolutionTable.IterableAggregateSolutionTableBuilder> implements AggregateSolutionTable.AggregateSolutionTableBuilderFactory<AggregateSolutionTable.IterableAggregateSolutionTableBuilder> {

    /**
     * The aggregates keyed by attribute. This one map is handed to every builder, so all builders
     * share it.
     */
    private final Map<Integer, Aggregate> mAggregates;

    private final MappingDictionary mDictionary;

    private final SolutionFactory<?> mSolutionFactory;

    /**
     * @param theGroupByAttributes the list of attributes which form the key
     * @param theAggregates        a map of the attributes to be aggregated
     * @param theDictionary        the dictionary used by the aggregates
     * @param theSolutionFactory the solution factory for inserting new solutions
     */
    public AggregatedLinkedSolutionTableBuilderFactory(final int[] theGroupByAttributes, final Map<Integer, Aggregate> theAggregates, final MappingDictionary theDictionary, final SolutionFactory<?> theSolutionFactory) {
        super(theGroupByAttributes);
        mAggregates = theAggregates;
        mDictionary = theDictionary;
        mSolutionFactory = theSolutionFactory;
    }

    @Override
    public AggregatedBuilder get() {
        // mKey is the group-by array kept by the base factory from the constructor argument.
        return new AggregatedBuilder(mKey, mAggregates);
    }

    class AggregatedBuilder extends LinkedSolutionLookupTable.LinkedSolutionTableBuilder<Solution> implements AggregateSolutionTable.IterableAggregateSolutionTableBuilder {

        AggregatedBuilder(int[] theGroupByAttributes, Map<Integer, Aggregate> theAggregates) {
            // The inserter receives the group-by attributes, the aggregates, the dictionary and
            // the solution factory, along with a distinct-solution filter factory and a
            // LongSetFilter factory.
            super(getIndexer(theGroupByAttributes), SolutionInserters.<Solution>aggregate(theGroupByAttributes, theAggregates, mDictionary, mSolutionFactory, LinkedSolutionLookupTable.<Solution>distinctFilterFactory(), LongSetFilter.factory()));
        }

        @Override
        public AggregateSolutionTable build() throws OperatorException {
            return AggregateSolutionTable.lazy(super.build(), mDictionary);
        }
    }

    private static SolutionIndexer getIndexer(final int[] theGroupByVars) {
        // With no group-by variables, the noKeys indexer is used rather than building an indexer
        // over an empty array.
        if (theGroupByVars.length == 0) {
            return SolutionIndexers.noKeys();
        }
        else {
            return SolutionIndexers.of(theGroupByVars);
        }
    }

}
