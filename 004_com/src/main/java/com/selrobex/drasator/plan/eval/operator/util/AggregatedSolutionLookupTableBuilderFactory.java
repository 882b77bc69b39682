/*
 * Builds lookup-table builders that group solutions by a set of attributes and feed each group
 * into aggregates. Each call to get creates a fresh set of aggregates from the stored definitions.
 * It wraps each one for distinct handling, initializes it and maps it to the variable it fills.
 * The builder hashes solutions on the group-by attributes and hands the insertion step to an
 * aggregate inserter that uses these same aggregates, the dictionary and the solution factory. On
 * build it wraps the linked table in a lazy aggregate table whose close callback closes those
 * aggregates.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntScatterMap;
import com.carrotsearch.hppc.procedures.ObjectProcedure;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.MemoryDistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Map;

public class AggregatedSolutionLookupTableBuilderFactory extends LinkedSolutionLookupTable.AbstractLinkedSolutionBuilderFactory<AggregateSolutionTable.AggregateSolutionTableBuilder> {

    /**
     * Aggregate definitions keyed by output variable; they act only as templates, and
     * initAggregates prepares separate instances for each builder.
     */
    private final Map<Integer, Aggregate> mAggregateDefs;
    private final SortType mSortType;
    private final MappingDictionary mDictionary;
    private final SolutionFactory<?> mSolutionFactory;

    public AggregatedSolutionLookupTableBuilderFactory(final int[] theGroupByAttributes,
                                                       final Map<Integer, Aggregate> theAggregates,
                                                       final MappingDictionary theDictionary,
                                                       final SolutionFactory<?> theSolutionFactory,
                                                       final SortType theSortType) {
        super(theGroupByAttributes);
        mAggregateDefs = theAggregates;
        mSortType = theSortType;
        mDictionary = theDictionary;
        mSolutionFactory = theSolutionFactory;
    }

    /**
     * Inverts the variable-to-aggregate map into aggregate-to-variable, wrapping each definition
     * with Aggregates.withDistinct and initializing it before any solution reaches it; put
     * replaces the variable if an equal aggregate is already a key.
     */
    private ObjectIntMap<Aggregate> initAggregates(final Map<Integer, Aggregate> theAggregates, final SortType theSortType) {
        final ObjectIntMap<Aggregate> aAggregates = new ObjectIntScatterMap<>(theAggregates.size());
        theAggregates.forEach((theVar, theAgg) -> {
            final Aggregate aAgg = Aggregates.withDistinct(theAgg, theSortType, LongSetFilter.factory(), new MemoryDistinctSolutionsFilterFactory());
            aAgg.initialize();
            aAggregates.put(aAgg, theVar);
        });
        return aAggregates;
    }

    @Override
    public AggregatedBuilder get(final CancelHook theHook) {
        // Every builder from this factory gets its own initialized aggregate instances. mKey
        // holds the group-by attributes.
        return new AggregatedBuilder(mKey, initAggregates(mAggregateDefs, mSortType));
    }

    /**
     * An empty group-by list selects SolutionIndexers.noKeys(), so aggregation runs without
     * grouping keys; otherwise solutions are indexed on the listed attributes.
     */
    private static SolutionIndexer getIndexer(final int[] theGroupByVars) {
        if (theGroupByVars.length == 0) {
            return SolutionIndexers.noKeys();
        } else {
            return SolutionIndexers.of(theGroupByVars);
        }
    }


    /**
     * Non-static so the constructor and build can read the enclosing factory's dictionary and
     * solution factory.
     */
    private class AggregatedBuilder extends LinkedSolutionLookupTable.LinkedSolutionTableBuilder<Solution> implements AggregateSolutionTable.AggregateSolutionTableBuilder, AggregatedSolutionSequence.AggregatedBuilder {


        /**
         * Held only so build can close the same aggregates the inserter updates.
         */
        private final ObjectIntMap<Aggregate> mBuilderAggregates;

        AggregatedBuilder(int[] theGroupByAttributes, final ObjectIntMap<Aggregate> theAggregates) {
            // The indexer and inserter get the same group-by attributes, and the inserter gets the
            // same aggregate map that build later closes.
            super(getIndexer(theGroupByAttributes), SolutionInserters.aggregate(theGroupByAttributes, theAggregates, mDictionary, mSolutionFactory));
            mBuilderAggregates = theAggregates;
        }


        /**
         * super.build() yields the linked table of grouped entries, which
         * AggregateSolutionTable.lazy wraps together with the dictionary.
         */
        @Override
        public AggregateSolutionTable build() throws OperatorException {
            // The close callback closes every aggregate held by this builder. These are owned
            // by this builder and not shared with others.
            return AggregateSolutionTable.lazy(super.build(), mDictionary , () -> mBuilderAggregates.keys().forEach((ObjectProcedure<Aggregate>) theAggregate -> theAggregate.close()));
        }
    }
}
