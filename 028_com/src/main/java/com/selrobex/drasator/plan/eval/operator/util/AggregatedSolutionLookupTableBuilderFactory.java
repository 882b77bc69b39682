/*
 * Produces builders for group-by tables: solutions are bucketed by their group-by attributes and
 * folded into per-group aggregated solutions, and the finished table finalizes aggregates as it is
 * read. The aggregates are prepared once in the constructor and shared by every builder this
 * factory returns, and they are closed when a built table is closed.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntScatterMap;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.MemoryDistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Map;

public class AggregatedSolutionLookupTableBuilderFactory extends LinkedSolutionLookupTable.AbstractLinkedSolutionBuilderFactory<AggregateSolutionTable.AggregateSolutionTableBuilder> {

    private final ObjectIntMap<Aggregate> mAggregates;
    private final MappingDictionary mDictionary;
    private final SolutionFactory<?> mSolutionFactory;

    public AggregatedSolutionLookupTableBuilderFactory(final int[] theGroupByAttributes, final Map<Integer, Aggregate> theAggregates, final MappingDictionary theDictionary, final SolutionFactory<?> theSolutionFactory, SortType theSortType) {
        super(theGroupByAttributes);
        mAggregates = initAggregates(theAggregates, theSortType);
        mDictionary = theDictionary;
        mSolutionFactory = theSolutionFactory;
    }

    private ObjectIntMap<Aggregate> initAggregates(Map<Integer, Aggregate> theAggregates, SortType theSortType) {
        // Each aggregate is wrapped for distinct handling and initialized, then stored as a key
        // mapped to the variable it binds; the map is presized to the number of input aggregates.
        final ObjectIntMap<Aggregate> aAggregates = new ObjectIntScatterMap<>(theAggregates.size());

        theAggregates.forEach((theVar, theAgg) -> {
            final Aggregate aAgg = Aggregates.withDistinct(theAgg, theSortType, LongSetFilter.factory(), new MemoryDistinctSolutionsFilterFactory());
            aAgg.initialize();
            aAggregates.put(aAgg, theVar);
        });

        return aAggregates;
    }

    @Override
    public AggregatedBuilder get(final OperationTracker theTracker) {
        // The tracker is ignored, and every builder receives the same aggregate map instance.
        return new AggregatedBuilder(mKey, mAggregates);
    }

    private static SolutionIndexer getIndexer(final int[] theGroupByVars) {
        // When there are no group-by variables, a no-keys indexer is used instead of a keyed one.
        if (theGroupByVars.length == 0) {
            return SolutionIndexers.noKeys();
        }
        else {
            return SolutionIndexers.of(theGroupByVars);
        }
    }

    private class AggregatedBuilder extends LinkedSolutionLookupTable.LinkedSolutionTableBuilder<Solution> implements AggregateSolutionTable.AggregateSolutionTableBuilder, AggregatedSolutionSequence.AggregatedBuilder {
        AggregatedBuilder(final int[] theGroupByAttributes, ObjectIntMap<Aggregate> theAggregates) {
            super(getIndexer(theGroupByAttributes), SolutionInserters.aggregate(theGroupByAttributes, theAggregates, mDictionary, mSolutionFactory));
        }

        @Override
        public AggregateSolutionTable build() throws OperatorException {
            // The close callback closes every aggregate in the shared map once the underlying
            // table has been closed.
            return AggregateSolutionTable.lazy(super.build(), mDictionary, () -> mAggregates.keys().forEach(theKey -> theKey.close()));
        }
    }
}
