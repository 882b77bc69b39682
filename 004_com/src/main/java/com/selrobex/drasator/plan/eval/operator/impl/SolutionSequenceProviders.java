/*
 * Hands out SolutionSequenceProvider instances that decide where intermediate query solutions are
 * stored. Each provider is an anonymous class whose methods return factories rather than
 * structures. Callers fix the variables, ordering or grouping up front and create builders later
 * by passing a hook. The heap provider returns plain in-memory structures and ignores memory
 * options and most sizing hints. When its copy flag is set, it wraps several factories in their
 * copying variants. The managed provider sends every request to a memory-managed collection. That
 * collection is tied to one MemoryContext and memory type usage strategy and is configured from
 * the SPILLING_BUF option of the MemoryOptions passed with each call.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntSet;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.MemoryDistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.mmcollections.AggregatedMMSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMLongQueue;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMPathInfoMap;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMSingleLongSolutionSet;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMSolutionSet;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMSolutionTable;
import com.selrobex.drasator.plan.eval.operator.mmcollections.OrderByMMSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SortedMMSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.AggregatedSolutionLookupTableBuilderFactory;
import com.selrobex.drasator.plan.eval.operator.util.ArraySolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LongSetFilter;
import com.selrobex.drasator.plan.eval.operator.util.MemoryLongQueue;
import com.selrobex.drasator.plan.eval.operator.util.OrderedSolutionSequence;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * SolutionSequenceProviders allows for building instances of {@link SolutionSequenceProvider}.
 */
public final class SolutionSequenceProviders {

    /**
     * Returns a provider whose structures live on the Java heap. The flag chooses whether the
     * table, sequence, order-by and sorted factories get wrapped by their copying variants, and it
     * is handed to the distinct-solutions filter. Solution factories, variable collections and
     * memory options passed to this provider's methods are not used.
     */
    public static SolutionSequenceProvider heap(boolean theCopySolutions) {
        return new SolutionSequenceProvider() {
            @Override
            public SolutionTable.SolutionTableBuilderFactory getTableFactory(int[] theKeyVars, Collection<Integer> theAllVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions) {
                // The table is keyed only by theKeyVars; theAllVars, the solution factory and
                // theOptions have no effect on the heap table.
                return theCopySolutions ? SolutionTables.copyingFactory(LinkedSolutionLookupTable.simpleFactory(theKeyVars)) : LinkedSolutionLookupTable.simpleFactory(theKeyVars);
            }

            @Override
            public SolutionSequence.BuilderFactory getSequenceFactory(Collection<Integer> theAllVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions) {
                return theCopySolutions ? SolutionSequences.copyingFactory(LinkedSolutionSequence.factory()) : LinkedSolutionSequence.factory();
            }

            @Override
            public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theGroupByAttributes, Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory, Collection<Integer> theArgVars, SortType theSortType, boolean theReIterable, MemoryOptions theOptions) {
                // Grouping and aggregation are done by a lookup-table builder factory; theArgVars,
                // theReIterable and theOptions play no part in the heap variant.
                AggregatedSolutionLookupTableBuilderFactory aFactory = new AggregatedSolutionLookupTableBuilderFactory(theGroupByAttributes, theAggregates, theDictionary, theSolutionFactory, theSortType);
                // Adapts the builder factory to the AggregatedFactory interface by forwarding each
                // hook to its get method.
                return theHook -> aFactory.get(theHook);
            }

            @Override
            public SolutionSequence.BuilderFactory getOrderBySequenceFactory(List<OrderBy> theOrdering, boolean theDuplicates, SolutionFactory<?> theFactory, Collection<Integer> theVariables, MappingDictionary theDictionary, MemoryOptions theOptions) {
                // Every builder is an ordered sequence built from the dictionary and theOrdering;
                // the hook and theDuplicates are not used here.
                SolutionSequence.BuilderFactory aFactory = theHook -> OrderedSolutionSequence.builder(theDictionary, theOrdering);
                return theCopySolutions ? SolutionSequences.copyingFactory(aFactory) : aFactory;
            }

            @Override
            public SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> getSortedSequenceFactory(int theSortVar, SolutionFactory<?> theFactory, Collection<Integer> theVariables, MemoryOptions theOptions) {
                // Each builder is an array-backed sequence ordered by a SolutionComparator on
                // theSortVar.
                SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> aFactory = theHook -> ArraySolutionSequence.builder(new SolutionComparator(theSortVar));
                return theCopySolutions ? SolutionSequences.copyingSortedFactory(aFactory) : aFactory;
            }

            @Override
            public DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(Collection<Integer> theVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theStandardMemoryOptions) {
                // Only the copy flag reaches the filter factory; the variables, solution factory
                // and options are ignored.
                return new MemoryDistinctSolutionsFilterFactory(theCopySolutions);
            }

            @Override
            public DistinctLongsFilterFactory getDistinctLongsFilterFactory(MemoryOptions theStandardMemoryOptions, long theDistinctLongsCount) {
                // The estimated distinct count is not used by the heap long filter.
                return LongSetFilter.factory();
            }

            @Override
            public PathInfoMap.PathInfoMapFactory getPathInfoMapFactory(Collection<Integer> theVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theMemoryOptions) {
                return MemoryPathInfoMap.factory();
            }

            @Override
            public Supplier<LongFIFOQueue> getLongFIFOQueueFactory(MemoryOptions theMemoryOptions) {
                // The constructor reference creates a new in-memory queue on every get call of the
                // supplier.
                return MemoryLongQueue::new;
            }
        };
    }

    /**
     * Uses the HEAP_NATIVE memory type usage strategy by default.
     */
    public static SolutionSequenceProvider managed(MemoryContext theContext) {
        return managed(theContext, MemoryTypeUsageStrategy.HEAP_NATIVE);
    }

    /**
     * Every structure returned by this provider is created through theContext with
     * theMemoryTypeUsageStrategy. The overloads without size estimates delegate to the fuller
     * ones, passing -1L for each estimate they lack.
     */
    public static SolutionSequenceProvider managed(MemoryContext theContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        return new SolutionSequenceProvider() {
            @Override
            public SolutionTable.SolutionTableBuilderFactory getTableFactory(int[] theKeyVars, Collection<Integer> theAllVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions) {
                // Delegates with -1L as the estimated key count.
                return getTableFactory(theKeyVars, theAllVars, theSolutionFactory, theOptions, -1L);
            }

            @Override
            public SolutionTable.SolutionTableBuilderFactory getTableFactory(int[] theKeyVars, Collection<Integer> theAllVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions, long theEstimatedKeysCount) {
                // The table receives a solution factory derived for theAllVars rather than the
                // caller's factory as given.
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theAllVars);
                return MMSolutionTable.factory(theOptions.get(MemoryOptions.SPILLING_BUF), theContext, theMemoryTypeUsageStrategy, aFactory, theKeyVars, theEstimatedKeysCount);
            }

            @Override
            public SolutionSequence.BuilderFactory getSequenceFactory(Collection<Integer> theAllVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theOptions) {
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theAllVars);
                return MMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF), theContext, theMemoryTypeUsageStrategy, aFactory);
            }

            @Override
            public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theKeys, Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory, Collection<Integer> theArgVars, SortType theSortType, boolean theReIterable, MemoryOptions theOptions) {
                // Chains to the next overload with -1L as the unique-key estimate; that overload
                // then adds -1L for the value estimate.
                return getAggregatedSequenceFactory(theKeys, theAggregates, theDictionary, theSolutionFactory, theArgVars, theSortType, theReIterable, theOptions, -1L);
            }

            @Override
            public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theKeys, Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory, Collection<Integer> theArgVars, SortType theSortType, boolean theReIterable, MemoryOptions theOptions, long theEstimateKeysCount) {
                return getAggregatedSequenceFactory(theKeys, theAggregates, theDictionary, theSolutionFactory, theArgVars, theSortType, theReIterable, theOptions, theEstimateKeysCount, -1L);
            }

            @Override
            public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(int[] theKeys, Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory, Collection<Integer> theArgVars, SortType theSortType, boolean theReIterable, MemoryOptions theOptions, long theEstimatedUniqueKeysCount, long theEstimatedValuesCount) {
                // The solution factory is derived for theArgVars, the variables the aggregated
                // input carries.
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theArgVars);
                // Group-by keys absent from theArgVars are dropped while keeping their order. A
                // new array is built only when at least one key is missing; otherwise theKeys
                // itself is passed on. Example: keys [3, 5, 7] with argVars {3, 7} become [3, 7].
                int[] aGroupByAttributes = theKeys;
                for (int aAttr : theKeys) {
                    if (!theArgVars.contains(aAttr)) {
                        aGroupByAttributes = IntStream.of(theKeys).filter(theArgVars::contains).toArray();
                        break;
                    }
                }

                // Both estimates are passed through unchanged, including -1L when a shorter
                // overload supplied them.
                return AggregatedMMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF), theMemoryTypeUsageStrategy, theContext, aFactory, aGroupByAttributes, theAggregates, theDictionary, theSortType, theReIterable, theEstimatedUniqueKeysCount, theEstimatedValuesCount);
            }

            @Override
            public SolutionSequence.BuilderFactory getOrderBySequenceFactory(List<OrderBy> theOrdering, boolean theDuplicates, SolutionFactory<?> theSolutionFactory, Collection<Integer> theVariables, MappingDictionary theDictionary, MemoryOptions theOptions) {
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theVariables);
                // An IntHashSet of theVariables gives the per-expression containment checks below
                // direct primitive lookups.
                IntSet varSet = new IntHashSet(theVariables.size());
                theVariables.forEach(varSet::add);
                List<OrderBy> aOrdering = new ArrayList<>();
                // Ordering terms are kept in their original order, but a term is dropped when its
                // expression mentions any variable outside theVariables. Example: with variables
                // {1, 2}, a term over variables 1 and 2 stays and a term over variable 3 is
                // removed. A term whose expression has no variables passes, since allMatch on an
                // empty stream is true.
                for (OrderBy order: theOrdering) {
                    if (CollectVariables.vars(order.getExpression()).stream().allMatch(varSet::contains)) {
                        aOrdering.add(order);
                    }
                }
                // theDuplicates is not passed on; only the filtered ordering and the dictionary
                // decide the order.
                return OrderByMMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF), theContext, theMemoryTypeUsageStrategy, aFactory, aOrdering, theDictionary);
            }

            @Override
            public SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> getSortedSequenceFactory(int theSortVar, SolutionFactory<?> theSolutionFactory, Collection<Integer> theVariables, MemoryOptions theOptions) {
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theVariables);
                // The sorted sequence orders on theSortVar, using a solution factory derived for
                // theVariables.
                return SortedMMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF), theContext, theMemoryTypeUsageStrategy, aFactory, theSortVar);
            }

            @Override
            public DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(Collection<Integer> theVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theMemoryOptions) {
                // Delegates with -1L as the distinct-solutions estimate.
                return getDistinctSolutionsFilterFactory(theVars, theSolutionFactory, theMemoryOptions, -1L);
            }

            @Override
            public DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(Collection<Integer> theVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theMemoryOptions, long theDistinctSolutionsCount) {
                // A single variable is handled by a set of longs keyed on that variable. The
                // estimate is cast to int, so -1L arrives as -1.
                if (theVars.size() == 1) {
                    return MMSingleLongSolutionSet.solutionSetFactory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF), theContext, theMemoryTypeUsageStrategy, theVars.iterator().next(), (int) theDistinctSolutionsCount);
                }
                // With two or more variables, whole solutions over theVars are kept in a managed
                // solution set.
                SolutionFactory<?> aFactory = theSolutionFactory.variables(theVars);
                return MMSolutionSet.factory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF), theContext, theMemoryTypeUsageStrategy, aFactory, theDistinctSolutionsCount);
            }

            @Override
            public DistinctLongsFilterFactory getDistinctLongsFilterFactory(MemoryOptions theMemoryOptions, long theDistinctLongsCount) {
                // The long set receives the distinct count cast to int, as in the single-variable
                // solution set.
                return MMSingleLongSolutionSet.longSetFactory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF), theContext, theMemoryTypeUsageStrategy, (int) theDistinctLongsCount);
            }

            @Override
            public PathInfoMap.PathInfoMapFactory getPathInfoMapFactory(Collection<Integer> theVars, SolutionFactory<?> theSolutionFactory, MemoryOptions theMemoryOptions) {
                // The path info map stores solutions built by a factory derived for theVars.
                return MMPathInfoMap.factory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF), theContext, theMemoryTypeUsageStrategy, theSolutionFactory.variables(theVars));
            }

            @Override
            public Supplier<LongFIFOQueue> getLongFIFOQueueFactory(MemoryOptions theMemoryOptions) {
                // The queue supplier is built from the same context, strategy and spilling buffer
                // setting as the other managed structures.
                return MMLongQueue.factory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF), theContext, theMemoryTypeUsageStrategy);
            }
        };
    }
}
