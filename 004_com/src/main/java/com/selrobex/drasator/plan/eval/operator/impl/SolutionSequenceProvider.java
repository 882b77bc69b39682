package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Representation of a factory of solution sequences
 *
 */
public interface SolutionSequenceProvider {
    /**
     * Return a factory of (Integer -> Long) SolutionTables for the given key variables.
     */
    SolutionTable.SolutionTableBuilderFactory getTableFactory(int[] theKeyVars, Collection<Integer> theAllVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions);

    /**
     * By default the key-count estimate is ignored and the four-argument overload is used.
     * Implementations can override this to use it.
     */
    default SolutionTable.SolutionTableBuilderFactory getTableFactory(int[] theKeyVars, Collection<Integer> theAllVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions, long theEstimatedKeysCount){
        return getTableFactory(theKeyVars, theAllVars, theSolutionFactory, theOptions);
    }

    /**
     * Required; there is no default.
     */
    SolutionSequence.BuilderFactory getSequenceFactory(Collection<Integer> theVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions);

    /**
     * All the aggregated-factory overloads below end up here; implementations must provide it.
     */
    AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theGroupVars, Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory, Collection<Integer> theArgVars, SortType theSortType, boolean theReIterable, MemoryOptions theOptions);

    /**
     * Gets the aggregated sequence factory.
     *
     * @param theGroupVars          the group vars
     * @param theAggregates         the aggregates
     * @param theDictionary         the dictionary
     * @param theSolutionFactory    the solution factory
     * @param theArgVars            the arg vars
     * @param theSortType           the sort type
     * @param theReIterable         the re iterable
     * @param theOptions            the options
     * @param theEstimatedUniqueKeysCount the estimated unique keys count
     */
    default AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theGroupVars, Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory, Collection<Integer> theArgVars, SortType theSortType, boolean theReIterable, MemoryOptions theOptions, long theEstimatedUniqueKeysCount) {
        // The unique-key estimate is dropped by default.
        return getAggregatedSequenceFactory(theGroupVars, theAggregates, theDictionary, theSolutionFactory, theArgVars, theSortType, theReIterable, theOptions);
    }

    /**
     * Gets the aggregated sequence factory.
     *
     * @param theGroupVars          the group vars
     * @param theAggregates         the aggregates
     * @param theDictionary         the dictionary
     * @param theSolutionFactory    the solution factory
     * @param theArgVars            the arg vars
     * @param theSortType           the sort type
     * @param theReIterable         the re iterable
     * @param theOptions            the options
     * @param theEstimatedUniqueKeysCount the estimated unique keys count
     * @param theEstimatedValuesCount  the estimated values count
     */
    default AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theGroupVars, Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory, Collection<Integer> theArgVars, SortType theSortType, boolean theReIterable, MemoryOptions theOptions, long theEstimatedUniqueKeysCount, long theEstimatedValuesCount) {
        // The values estimate is dropped. The key estimate is passed to the nine-argument
        // overload, whose default drops it too.
        return getAggregatedSequenceFactory(theGroupVars, theAggregates, theDictionary, theSolutionFactory, theArgVars, theSortType, theReIterable, theOptions, theEstimatedUniqueKeysCount);
    }

    /**
     * Factory for sequences ordered by theOrderByList. theDistinct selects whether duplicates are
     * removed.
     */
    SolutionSequence.BuilderFactory getOrderBySequenceFactory(List<OrderBy> theOrderByList, boolean theDistinct, SolutionFactory<?> theSolutionFactory, Collection<Integer> theVars, MappingDictionary theDictionary, MemoryOptions theOptions);

    /**
     * Factory for sequences sorted on the single variable theSortKey.
     */
    SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> getSortedSequenceFactory(int theSortKey, SolutionFactory<?> theSolutionFactory, Collection<Integer> theVars, MemoryOptions theOptions);

    /**
     * Required; the estimate-taking overload below falls back to this one.
     */
    DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(Collection<Integer> theVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theMemoryOptions);

    /**
     * The distinct-count estimate is ignored by default.
     */
    default DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(Collection<Integer> theVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theMemoryOptions, long theEstimatedDistinctSolutionsCount){
        return getDistinctSolutionsFilterFactory(theVars, theSolutionFactory, theMemoryOptions);
    }
    /**
     * No default, so every implementation must accept the estimate here.
     */
    DistinctLongsFilterFactory getDistinctLongsFilterFactory(MemoryOptions theOptions, long theEstimatedDistictCount);

    /**
     * Provide a PathInfoMap factory
     *
     * @param theVars           the variables
     * @param theSolutionFactory    the solution factory
     * @param theOptions            the options
     * @return a new PathInfoMap factory
     */
    PathInfoMap.PathInfoMapFactory getPathInfoMapFactory(Collection<Integer> theVars,final SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions);

    /**
     * Supplies queues built with theOptions.
     */
    Supplier<LongFIFOQueue> getLongFIFOQueueFactory(MemoryOptions theOptions);
}
