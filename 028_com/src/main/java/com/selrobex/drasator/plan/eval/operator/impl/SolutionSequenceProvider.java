/*
 * Declares a provider of factories for the intermediate collections that query evaluation builds:
 * keyed lookup tables, sequences that can be iterated more than once, grouped aggregate sequences,
 * ordered and sorted sequences, distinct filters over solutions or over raw longs, path-info maps
 * and long FIFO queues. Each method is configured by the variables the collection must carry, a
 * SolutionFactory and MemoryOptions. The overloads that take a size estimate default to dropping
 * it and calling the shorter form. An implementation therefore only has to supply the base
 * methods, and may override the longer ones when it can use the hint.
 */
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
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public interface SolutionSequenceProvider {

	/**
	 * Base form of the table factory: theKeyVars are the lookup key variables and theAllVars the
	 * variables the stored solutions carry. The heap implementation ignores everything but
	 * theKeyVars. The managed one narrows theSolutionFactory to theAllVars.
	 */
	SolutionTable.SolutionTableBuilderFactory getTableFactory(final int[] theKeyVars,
	                                                          final Set<Integer> theAllVars,
	                                                          final SolutionFactory<?> theSolutionFactory,
	                                                          final MemoryOptions theOptions);

	/**
	 * By default the estimate is discarded and the call reaches the base method, so hints are only
	 * honoured by implementations that override this overload. The managed one does, and passes -1
	 * when no estimate is known.
	 */
	default SolutionTable.SolutionTableBuilderFactory getTableFactory(final int[] theKeyVars,
	                                                                  final Set<Integer> theAllVars,
	                                                                  final SolutionFactory<?> theSolutionFactory,
	                                                                  final MemoryOptions theOptions,
	                                                                  final long theEstimatedKeysCount) {
		return getTableFactory(theKeyVars, theAllVars, theSolutionFactory, theOptions);
	}

	/**
	 * Builds sequences that can be walked more than once. Only the variables in theAllVars need to
	 * be stored when an implementation narrows the factory.
	 */
	MultiIterationSolutionSequence.BuilderFactory getSequenceFactory(final Set<Integer> theAllVars,
	                                                                 final SolutionFactory<?> theSolutionFactory,
	                                                                 final MemoryOptions theOptions);

	/**
	 * Base grouped-aggregate factory: theKeyVars are the group-by keys, theSortType and
	 * theReIterable are passed through to the built sequence, and theArgVars bounds which
	 * variables the managed implementation stores and which keys it keeps.
	 */
	AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(final int[] theKeyVars,
	                                                                          final Map<Integer, Aggregate> theAggregates,
	                                                                          final MappingDictionary theDictionary,
	                                                                          final SolutionFactory<?> theSolutionFactory,
	                                                                          final Set<Integer> theArgVars,
	                                                                          final SortType theSortType,
	                                                                          final boolean theReIterable,
	                                                                          final MemoryOptions theOptions);

	/**
	 * Default drops the unique-keys estimate and falls back to the eight-argument form.
	 */
	default AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(final int[] theKeyVars,
	                                                                                  final Map<Integer, Aggregate> theAggregates,
	                                                                                  final MappingDictionary theDictionary,
	                                                                                  final SolutionFactory<?> theSolutionFactory,
	                                                                                  final Set<Integer> theArgVars,
	                                                                                  final SortType theSortType,
	                                                                                  final boolean theReIterable,
	                                                                                  final MemoryOptions theOptions,
	                                                                                  final long theEstimatedUniqueKeysCount) {
		return getAggregatedSequenceFactory(theKeyVars, theAggregates, theDictionary, theSolutionFactory, theArgVars,
				                                   theSortType, theReIterable, theOptions);
	}

	/**
	 * Default drops the values estimate and calls the nine-argument form, which by default drops
	 * the key estimate as well. On an implementation that overrides only the base method, the full
	 * ten-argument call therefore ends at the eight-argument method with no hints.
	 */
	default AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceFactory(final int[] theKeyVars,
	                                                                                  final Map<Integer, Aggregate> theAggregates,
	                                                                                  final MappingDictionary theDictionary,
	                                                                                  final SolutionFactory<?> theSolutionFactory,
	                                                                                  final Set<Integer> theArgVars,
	                                                                                  final SortType theSortType,
	                                                                                  final boolean theReIterable,
	                                                                                  final MemoryOptions theOptions,
	                                                                                  final long theEstimatedUniqueKeysCount,
	                                                                                  final long theEstimatedValuesCount) {
		return getAggregatedSequenceFactory(theKeyVars, theAggregates, theDictionary, theSolutionFactory, theArgVars,
				                                   theSortType, theReIterable, theOptions, theEstimatedUniqueKeysCount);
	}

	/**
	 * Factory for sequences ordered by a list of OrderBy expressions, with theDictionary handed to
	 * the ordering so values behind ids can be compared. The managed implementation drops
	 * orderings that use variables outside theVariables.
	 */
	SolutionSequence.BuilderFactory getOrderBySequenceFactory(final List<OrderBy> theOrdering,
	                                                          final SolutionFactory<?> theSolutionFactory,
	                                                          final Set<Integer> theVariables,
	                                                          final MappingDictionary theDictionary,
	                                                          final MemoryOptions theOptions);

	/**
	 * Factory for sequences sorted on the single variable theSortVar. The wildcard return type
	 * lets implementations return a narrower SortedBuilder factory.
	 */
	SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder>
	getSortedSequenceFactory(final int theSortVar,
	                         final SolutionFactory<?> theSolutionFactory,
	                         final Set<Integer> theVariables,
	                         final MemoryOptions theOptions);

	/**
	 * Distinct filter over whole solutions. theAssuredVars is used by the managed implementation
	 * to pick a single-long set when exactly one variable is involved.
	 */
	DistinctSolutionsFilterFactory
	getDistinctSolutionsFilterFactory(final Set<Integer> theVars,
	                                  final Set<Integer> theAssuredVars,
	                                  final SolutionFactory<?> theSolutionFactory,
	                                  final MemoryOptions theMemoryOptions);

	/**
	 * Default ignores theEstimatedDistinctSolutionsCount and calls the four-argument form.
	 */
	default DistinctSolutionsFilterFactory
	getDistinctSolutionsFilterFactory(final Set<Integer> theVars,
	                                  final Set<Integer> theAssuredVars,
	                                  final SolutionFactory<?> theSolutionFactory,
	                                  final MemoryOptions theMemoryOptions,
	                                  final long theEstimatedDistinctSolutionsCount) {
		return getDistinctSolutionsFilterFactory(theVars, theAssuredVars, theSolutionFactory, theMemoryOptions);
	}

	/**
	 * Abstract and without an estimate-free overload, so every caller must supply a count. The
	 * managed implementation narrows it to int before use.
	 */
	DistinctLongsFilterFactory
	getDistinctLongsFilterFactory(final MemoryOptions theMemoryOptions,
	                              final long theDistinctLongsCount);

	/**
	 * The managed implementation narrows theSolutionFactory to theVars for the stored entries; the
	 * heap one ignores every argument.
	 */
	PathInfoMap.PathInfoMapFactory
	getPathInfoMapFactory(final Set<Integer> theVars,
	                      final SolutionFactory<?> theSolutionFactory,
	                      final MemoryOptions theMemoryOptions);

	/**
	 * Returns a Supplier rather than a queue, so each get can produce a separate queue under the
	 * same memory options.
	 */
	Supplier<LongFIFOQueue> getLongFIFOQueueFactory(final MemoryOptions theMemoryOptions);

}
