/*
 * Supplies the two SolutionSequenceProvider implementations. heap returns on-heap linked, array
 * and set structures that ignore memory options, variable sets and size estimates. When
 * theCopySolutions is set, heap wraps the table, sequence, order-by and sorted factories in their
 * copying variants. managed returns memory-managed MM collections that all share one MemoryContext
 * and MemoryTypeUsageStrategy and read their buffer setting from MemoryOptions.SPILLING_BUF. It
 * narrows the SolutionFactory to the variables each collection must store, and sends every
 * estimate-free overload through its estimate-taking overload with -1.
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
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Holds only static factory methods; each call returns a new anonymous provider capturing its
 * arguments.
 */
public final class SolutionSequenceProviders {

	/**
	 * theCopySolutions only affects the table, sequence, order-by and sorted factories and the
	 * distinct-solutions filter. The aggregate, long-set, path-map and queue factories are the
	 * same either way.
	 */
	public static SolutionSequenceProvider heap(final boolean theCopySolutions) {
		return new SolutionSequenceProvider() {
			@Override
			public SolutionTable.SolutionTableBuilderFactory getTableFactory(final int[] theKeyVars,
			                                                                 final Set<Integer> theAllVars,
			                                                                 final SolutionFactory<?> theSolutionFactory,
			                                                                 final MemoryOptions theOptions) {
				// theAllVars, theSolutionFactory and theOptions play no part here; the lookup
				// table is keyed only by theKeyVars.
				return theCopySolutions ?
				       SolutionTables.copyingFactory(LinkedSolutionLookupTable.simpleFactory(theKeyVars)) :
				       LinkedSolutionLookupTable.simpleFactory(theKeyVars);
			}

			@Override
			public MultiIterationSolutionSequence.BuilderFactory getSequenceFactory(final Set<Integer> theAllVars,
			                                                                        final SolutionFactory<?> theSolutionFactory,
			                                                                        final MemoryOptions theOptions) {
				// Same choice as for tables: the linked sequence factory, wrapped in the copying
				// variant when theCopySolutions is set.
				return theCopySolutions ? SolutionSequences.copyingFactory(LinkedSolutionSequence.factory()) :
				       LinkedSolutionSequence.factory();
			}

			@Override
			public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(final int[] theGroupByAttributes,
			                                                                                 final Map<Integer, Aggregate> theAggregates,
			                                                                                 final MappingDictionary theDictionary,
			                                                                                 final SolutionFactory<?> theSolutionFactory,
			                                                                                 final Set<Integer> theArgVars,
			                                                                                 final SortType theSortType,
			                                                                                 final boolean theReIterable,
			                                                                                 final MemoryOptions theOptions) {
				// On the heap path theArgVars, theReIterable and theOptions are ignored. The
				// estimate-taking overloads are not overridden, so the interface defaults discard
				// any estimate before reaching here.
				final AggregatedSolutionLookupTableBuilderFactory aFactory =
						new AggregatedSolutionLookupTableBuilderFactory(theGroupByAttributes, theAggregates, theDictionary,
						                                                theSolutionFactory, theSortType);
				// One AggregatedSolutionLookupTableBuilderFactory is built per call and its get is
				// adapted to AggregatedFactory. All builders obtained from the returned factory
				// therefore share that one instance.
				return aFactory::get;
			}

			@Override
			public SolutionSequence.BuilderFactory getOrderBySequenceFactory(final List<OrderBy> theOrdering,
			                                                                 final SolutionFactory<?> theFactory,
			                                                                 final Set<Integer> theVariables,
			                                                                 final MappingDictionary theDictionary,
			                                                                 final MemoryOptions theOptions) {
				// The hook argument is ignored, and each use creates a fresh builder over the full
				// ordering list. Unlike the managed path, no ordering is filtered out by variable.
				final SolutionSequence.BuilderFactory aFactory = theHook -> OrderedSolutionSequence.builder(theDictionary, theOrdering);
				return theCopySolutions ? SolutionSequences.copyingFactory(aFactory) : aFactory;
			}

			@Override
			public SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder>
			getSortedSequenceFactory(final int theSortVar,
			                         final SolutionFactory<?> theFactory,
			                         final Set<Integer> theVariables,
			                         final MemoryOptions theOptions) {
				// Sorting compares solutions with a SolutionComparator on theSortVar. The sorted
				// copying wrapper is used so the result still yields a SortedBuilder.
				final SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> aFactory =
						theHook -> ArraySolutionSequence.builder(new SolutionComparator(theSortVar));
				return theCopySolutions ? SolutionSequences.copyingSortedFactory(aFactory) : aFactory;
			}

			@Override
			public DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(final Set<Integer> theVars,
			                                                                        final Set<Integer> theAssuredVars,
			                                                                        final SolutionFactory<?> theSolutionFactory,
			                                                                        final MemoryOptions theStandardMemoryOptions) {
				// Only the copy flag reaches the filter; the variable sets and memory options are
				// unused here.
				return new MemoryDistinctSolutionsFilterFactory(theCopySolutions);
			}

			@Override
			public DistinctLongsFilterFactory getDistinctLongsFilterFactory(final MemoryOptions theStandardMemoryOptions,
			                                                                final long theDistinctLongsCount) {
				// The expected count is ignored on the heap path.
				return LongSetFilter.factory();
			}

			@Override
			public PathInfoMap.PathInfoMapFactory getPathInfoMapFactory(final Set<Integer> theVars,
			                                                            final SolutionFactory<?> theSolutionFactory,
			                                                            final MemoryOptions theMemoryOptions) {
				return MemoryPathInfoMap.factory();
			}

			@Override
			public Supplier<LongFIFOQueue> getLongFIFOQueueFactory(final MemoryOptions theMemoryOptions) {
				// The constructor reference creates a new MemoryLongQueue on every get.
				return MemoryLongQueue::new;
			}
		};
	}

	/**
	 * Uses HEAP_NATIVE as the memory type strategy when the caller does not choose one.
	 */
	public static SolutionSequenceProvider managed(final MemoryContext theContext) {
		return managed(theContext, MemoryTypeUsageStrategy.HEAP_NATIVE);
	}

	/**
	 * Every collection produced by the returned provider allocates through theContext with
	 * theMemoryTypeUsageStrategy. Each one takes its buffer setting from the MemoryOptions passed
	 * to that particular call.
	 */
	public static SolutionSequenceProvider managed(final MemoryContext theContext,
	                                               final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
		return new SolutionSequenceProvider() {
			@Override
			public SolutionTable.SolutionTableBuilderFactory getTableFactory(final int[] theKeyVars,
			                                                                 final Set<Integer> theAllVars,
			                                                                 final SolutionFactory<?> theSolutionFactory,
			                                                                 final MemoryOptions theOptions) {
				// -1 is forwarded as the key estimate when the caller has none.
				return getTableFactory(theKeyVars, theAllVars, theSolutionFactory, theOptions, -1);
			}

			@Override
			public SolutionTable.SolutionTableBuilderFactory getTableFactory(final int[] theKeyVars,
			                                                                 final Set<Integer> theAllVars,
			                                                                 final SolutionFactory<?> theSolutionFactory,
			                                                                 final MemoryOptions theOptions,
			                                                                 final long theEstimatedKeysCount) {
				// The solution factory is restricted to theAllVars, so stored solutions carry
				// exactly those variables, while theKeyVars still determine lookup.
				final SolutionFactory<?> aFactory = theSolutionFactory.variables(theAllVars);
				return MMSolutionTable.factory(theOptions.get(MemoryOptions.SPILLING_BUF), theContext,
				                               theMemoryTypeUsageStrategy, aFactory, theKeyVars, theEstimatedKeysCount);
			}

			@Override
			public MultiIterationSolutionSequence.BuilderFactory getSequenceFactory(final Set<Integer> theAllVars,
			                                                                        final SolutionFactory<?> theSolutionFactory,
			                                                                        final MemoryOptions theOptions) {
				// The stored layout is likewise limited to theAllVars.
				final SolutionFactory<?> aFactory = theSolutionFactory.variables(theAllVars);
				return MMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF), theContext,
				                                  theMemoryTypeUsageStrategy, aFactory);
			}

			@Override
			public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(final int[] theKeys,
			                                                                                 final Map<Integer, Aggregate> theAggregates,
			                                                                                 final MappingDictionary theDictionary,
			                                                                                 final SolutionFactory<?> theSolutionFactory,
			                                                                                 final Set<Integer> theArgVars,
			                                                                                 final SortType theSortType,
			                                                                                 final boolean theReIterable,
			                                                                                 final MemoryOptions theOptions) {
				// Enters the chain with -1 for the unique-keys estimate; the next overload adds -1
				// for the values estimate.
				return getAggregatedSequenceFactory(theKeys, theAggregates, theDictionary, theSolutionFactory, theArgVars,
				                                    theSortType, theReIterable, theOptions, -1);
			}

			@Override
			public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(final int[] theKeys,
			                                                                                 final Map<Integer, Aggregate> theAggregates,
			                                                                                 final MappingDictionary theDictionary,
			                                                                                 final SolutionFactory<?> theSolutionFactory,
			                                                                                 final Set<Integer> theArgVars,
			                                                                                 final SortType theSortType,
			                                                                                 final boolean theReIterable,
			                                                                                 final MemoryOptions theOptions,
			                                                                                 final long theEstimateKeysCount) {
				// Supplies -1 for the values estimate so both estimate-free forms end in the
				// ten-argument method.
				return getAggregatedSequenceFactory(theKeys, theAggregates, theDictionary, theSolutionFactory, theArgVars,
				                                    theSortType, theReIterable, theOptions, theEstimateKeysCount, -1);
			}

			@Override
			public AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(final int[] theKeys,
			                                                                                 final Map<Integer, Aggregate> theAggregates,
			                                                                                 final MappingDictionary theDictionary,
			                                                                                 final SolutionFactory<?> theSolutionFactory,
			                                                                                 final Set<Integer> theArgVars,
			                                                                                 final SortType theSortType,
			                                                                                 final boolean theReIterable,
			                                                                                 final MemoryOptions theOptions,
			                                                                                 final long theEstimatedUniqueKeysCount,
			                                                                                 final long theEstimatedValuesCount) {
				// Stored solutions are narrowed to theArgVars, not to the keys, so any group key
				// outside theArgVars could not be read back and is removed below.
				final SolutionFactory<?> aFactory = theSolutionFactory.variables(theArgVars);
				// Example: keys {1,5,7} with arg vars {1,7,9}. Key 5 is missing, so the keys
				// become {1,7}, keeping their order. When all keys are present, the original array
				// is kept without copying, and an empty key array stays empty.
				int[] aGroupByAttributes = theKeys;

				// The loop stops at the first missing key. The filter then rescans the whole
				// array, so all missing keys are removed, not just the first.
				for (int aAttr : theKeys) {
					if (!theArgVars.contains(aAttr)) {
						aGroupByAttributes = IntStream.of(theKeys).filter(theArgVars::contains).toArray();
						break;
					}
				}
				return AggregatedMMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF),
				                                            theMemoryTypeUsageStrategy, theContext, aFactory,
				                                            aGroupByAttributes, theAggregates, theDictionary, theSortType,
				                                            theReIterable, theEstimatedUniqueKeysCount,
				                                            theEstimatedValuesCount);
			}

			@Override
			public SolutionSequence.BuilderFactory getOrderBySequenceFactory(final List<OrderBy> theOrdering,
			                                                                 final SolutionFactory<?> theSolutionFactory,
			                                                                 final Set<Integer> theVariables,
			                                                                 final MappingDictionary theDictionary,
			                                                                 final MemoryOptions theOptions) {
				// Stored solutions are limited to theVariables.
				final SolutionFactory<?> aFactory = theSolutionFactory.variables(theVariables);

				// Copies the boxed set into a primitive IntHashSet so the per-ordering membership
				// checks avoid boxing.
				final IntSet varSet = new IntHashSet(theVariables.size());
				theVariables.forEach(varSet::add);

				final List<OrderBy> aOrdering = new ArrayList<>();
				// Keeps, in their original order, only orderings whose expression uses no variable
				// outside theVariables. An ordering on {2,4} with theVariables {2,3} is dropped.
				// An expression with no variables is kept, because allMatch on an empty stream is
				// true.
				for (final OrderBy order : theOrdering) {
					if (CollectVariables.vars(order.getExpression()).stream().allMatch(varSet::contains)) {
						aOrdering.add(order);
					}
				}

				return OrderByMMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF), theContext,
				                                         theMemoryTypeUsageStrategy, aFactory, aOrdering, theDictionary);
			}

			@Override
			public SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder>
			getSortedSequenceFactory(final int theSortVar,
			                         final SolutionFactory<?> theSolutionFactory,
			                         final Set<Integer> theVariables,
			                         final MemoryOptions theOptions) {
				// Stored solutions are limited to theVariables; sorting is on theSortVar alone.
				final SolutionFactory<?> aFactory = theSolutionFactory.variables(theVariables);
				return SortedMMSolutionSequence.factory(theOptions.get(MemoryOptions.SPILLING_BUF), theContext,
				                                        theMemoryTypeUsageStrategy, aFactory, theSortVar);
			}

			@Override
			public DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(final Set<Integer> theVars,
			                                                                        final Set<Integer> theAssuredVars,
			                                                                        final SolutionFactory<?> theSolutionFactory,
			                                                                        final MemoryOptions theMemoryOptions) {
				// -1 is forwarded as the distinct-count estimate.
				return getDistinctSolutionsFilterFactory(theVars, theAssuredVars, theSolutionFactory,
				                                         theMemoryOptions, -1);
			}

			@Override
			public DistinctSolutionsFilterFactory getDistinctSolutionsFilterFactory(final Set<Integer> theVars,
			                                                                        final Set<Integer> theAssuredVars,
			                                                                        final SolutionFactory<?> theSolutionFactory,
			                                                                        final MemoryOptions theMemoryOptions,
			                                                                        final long theDistinctSolutionsCount) {
				// When exactly one variable is involved and one is assured, a single-long set
				// keyed on the assured variable is used. In that branch the solution factory is
				// not narrowed, and the estimate is cast to int, so -1 passes through unchanged.
				if (theVars.size() == 1 && theAssuredVars.size() == 1) {
					return MMSingleLongSolutionSet.solutionSetFactory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF),
					                                                  theContext, theMemoryTypeUsageStrategy,
					                                                  theAssuredVars.iterator().next(),
					                                                  (int) theDistinctSolutionsCount);
				}

				// General case: distinct solutions are kept in an MMSolutionSet over the narrowed
				// variables, with the estimate passed as a long.
				final SolutionFactory<?> aFactory = theSolutionFactory.variables(theVars);
				return MMSolutionSet.factory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF), theContext,
				                             theMemoryTypeUsageStrategy, aFactory, theDistinctSolutionsCount);
			}

			@Override
			public DistinctLongsFilterFactory getDistinctLongsFilterFactory(final MemoryOptions theMemoryOptions,
			                                                                final long theDistinctLongsCount) {
				// The expected count is cast to int before reaching the long set.
				return MMSingleLongSolutionSet.longSetFactory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF),
				                                              theContext, theMemoryTypeUsageStrategy,
				                                              (int) theDistinctLongsCount);
			}

			@Override
			public PathInfoMap.PathInfoMapFactory getPathInfoMapFactory(final Set<Integer> theVars,
			                                                            final SolutionFactory<?> theSolutionFactory,
			                                                            final MemoryOptions theMemoryOptions) {
				// The map stores solutions narrowed to theVars.
				return MMPathInfoMap.factory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF), theContext,
				                             theMemoryTypeUsageStrategy, theSolutionFactory.variables(theVars));
			}

			@Override
			public Supplier<LongFIFOQueue> getLongFIFOQueueFactory(final MemoryOptions theMemoryOptions) {
				// The supplier comes from MMLongQueue and shares this provider's context and
				// strategy.
				return MMLongQueue.factory(theMemoryOptions.get(MemoryOptions.SPILLING_BUF), theContext,
				                           theMemoryTypeUsageStrategy);
			}
		};
	}
}
