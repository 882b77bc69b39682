/*
 * Supplies the three storage-specific aggregate table builders (in-memory linked, off-heap, and
 * disk in a new temporary directory) and the copy step that the parent flowing builder uses when
 * grouped rows move from one storage into the next. The four distinct-filter factories are
 * memoized suppliers, and the same suppliers are handed to both the storage builders and the
 * copier. The copier is chosen once at construction from the aggregate map, and instances are
 * created only through factory(), one new builder per get call.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.carrotsearch.hppc.IntArrayList;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.DistinctSolutionsAggregate;
import com.selrobex.drasator.plan.eval.operator.util.AggregatedLinkedSolutionTableBuilderFactory;
import com.selrobex.drasator.plan.eval.operator.util.DHTBasedLongsFilter;
import com.selrobex.drasator.plan.eval.operator.util.DHTBasedSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.util.DiskAggregatedSolutionTableBuilder;
import com.selrobex.drasator.plan.eval.operator.util.OffHeapAggregatedSolutionTableBuilder;
import com.selrobex.drasator.plan.eval.operator.util.OffHeapDistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.util.OffHeapDistinctSolutionsFilter;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.io.Files;

import java.util.Collection;
import java.util.Map;

/**
 * A table builder for aggregated solutions which groups values in memory
 * (see {@link AggregatedLinkedSolutionTableBuilderFactory}), off-heap
 * (see {@link OffHeapAggregatedSolutionTableBuilder}) or on disk (see {@link DiskAggregatedSolutionTableBuilder}),
 * flowing its content across these storages. Distinct filters of the aggregates are flowed along with the solutions.
 */
public class FlowingOnAlertAggregateSolutionTableBuilder
		extends FlowingSolutionSequences.AlertGracefullyFlowAcrossStorageBuilder<AggregateSolutionTable.AggregateSolutionTableBuilder,
				                                                    AggregateSolutionTable.IterableAggregateSolutionTableBuilder,
				                                                    AggregateSolutionTable> implements AggregateSolutionTable.AggregateSolutionTableBuilder {

	/**
	 * Aggregates keyed by index; createCopier keeps these keys and the copier later passes them to
	 * getAggregates().get on each row.
	 */
	private final Map<Integer, Aggregate> mAggregates;
	private final MappingDictionary mDictionary;
	private final int[] mGroupByAttributes;
	/**
	 * Fixed at construction; either the plain default copier or a flowing copier when at least one
	 * aggregate is distinct.
	 */
	private final AggregatedSolutionCopier mCopier;

	/**
	 * Guava memoized suppliers: each factory is built on its first get() and the same instance is
	 * returned afterwards, so a storage never reached never creates its filter factory.
	 */
	private final Supplier<OffHeapDistinctSolutionsFilter.FlowingFactory> mOffHeapFilterFactory;
	private final Supplier<DHTBasedSolutionsFilter.Factory> mDiskFilterFactory;
	private final Supplier<FlowingDistinctLongsFilterFactory> mOffHeapValuesFilterFactory;
	private final Supplier<DHTBasedLongsFilter.Factory> mDiskValuesFilterFactory;


	private FlowingOnAlertAggregateSolutionTableBuilder(SolutionFactory<?> theFactory,
	                                                    Collection<Integer> theArgVars,
	                                                    int[] theGroupByAttributes,
	                                                    Map<Integer, Aggregate> theAggregates,
	                                                    MappingDictionary theDictionary,
	                                                    Canceller theCanceller) {
		// mStorage, passed to createCopier below, is inherited state rather than a field of this
		// class.
		super(theFactory, theArgVars, theCanceller);
		mAggregates = theAggregates;
		mDictionary = theDictionary;
		mGroupByAttributes = theGroupByAttributes;
		// initialize the target for aggregates to DiskFilters or OffHeapFilters
		mDiskFilterFactory = Suppliers.memoize(DHTBasedSolutionsFilter::factory);
		// The off-heap factory receives the disk supplier itself, not its value, so the disk
		// factory still comes into being only when something calls get on it.
		mOffHeapFilterFactory = Suppliers.memoize(() -> OffHeapDistinctSolutionsFilter.flowingFactory(mDiskFilterFactory));
		mDiskValuesFilterFactory = Suppliers.memoize(DHTBasedLongsFilter::factory);
		mOffHeapValuesFilterFactory = Suppliers.memoize(() -> OffHeapDistinctLongsFilter.flowingFactory(mDiskValuesFilterFactory));
		mCopier = createCopier(theAggregates, mStorage, mOffHeapFilterFactory, mDiskFilterFactory,
		                       mOffHeapValuesFilterFactory, mDiskValuesFilterFactory);
		// Runs after every field is assigned, so any overridden method it reaches sees them set.
		init();
	}

	/**
	 * Example: for aggregates {0: DistinctSolutionsAggregate with distinct aggregation on, 2:
	 * distinct aggregate, 3: non-distinct aggregate}, the loop yields solutions index 0 and values
	 * indexes [2], so a flowing copier is returned; if no aggregate is distinct, the plain copier
	 * is returned. A solutions index of -1 tells the flowing copier to skip the solutions filter.
	 */
	static AggregatedSolutionCopier createCopier(Map<Integer, Aggregate> theAggregates,
	                                                      FlowingSolutionSequences.Storage theStorage,
	                                                      Supplier<? extends FlowingDistinctSolutionsFilterFactory> theOffHeapSolutionsFilterFactory,
	                                                      Supplier<? extends FlowingDistinctSolutionsFilterFactory> theDiskSolutionsFilterFactory,
	                                                      Supplier<? extends FlowingDistinctLongsFilterFactory> theOffHeapLongsFilterFactory,
	                                                      Supplier<? extends FlowingDistinctLongsFilterFactory> theDiskLongsFilterFactory) {
		// Identify aggregate attributes
		int aDistinctSolutionsIndex = -1;
		// The capacity of 2 is only an initial size hint; the list grows as needed.
		IntArrayList aDistinctValuesIndexes = new IntArrayList(2);
		for (Map.Entry<Integer, Aggregate> aEntry : theAggregates.entrySet()) {
			Aggregate aAggregate = aEntry.getValue();
			// A DistinctSolutionsAggregate never goes into the values list, even when it is not a
			// distinct aggregation; isDistinct() is consulted only for other aggregate types.
			if (aAggregate instanceof DistinctSolutionsAggregate) {
				if (((DistinctSolutionsAggregate) aAggregate).isDistinctAggregation()) {
					aDistinctSolutionsIndex = aEntry.getKey();
				}
			}
			else if (aAggregate.isDistinct()) {
				// Explicit unboxing of the map key.
				aDistinctValuesIndexes.add((int) aEntry.getKey());
			}
		}
		// If there's distinct aggregates, init the copier, otherwise return the non-flowing instance
		if (aDistinctSolutionsIndex >=0 || aDistinctValuesIndexes.size() > 0) {
			// The filter factories are built from the inherited storage and the suppliers, which
			// are passed along unevaluated.
			return new FlowingAggregatedSolutionCopier(aDistinctSolutionsIndex,
			                                           aDistinctValuesIndexes.toArray(),
			                                           FlowingSolutionSequences.createDistinctSolutionsFilterFactory(theStorage,
			                                                                                theOffHeapSolutionsFilterFactory,
			                                                                                theDiskSolutionsFilterFactory),
			                                           FlowingSolutionSequences.createDistinctLongsFilterFactory(theStorage,
			                                                                            theOffHeapLongsFilterFactory,
			                                                                            theDiskLongsFilterFactory));
		}
		// An anonymous instance uses the interface's default copy, which adds each row unchanged
		// through copyFrom with cancellation checks and no filter handling.
		return new AggregatedSolutionCopier() {};
	}

	@Override
	protected void copyFromPrevious(IterableSolutionSequenceBuilder thePrevious,
	                                CopyingSolutionSequenceBuilders.SequenceBuilder theNext) throws OperatorException {
		// Called when content moves from one storage to the next; after each call a flowing copier
		// replaces its filter factories with their nextFactory() results, so later moves use
		// those.
		mCopier.copy(thePrevious, theNext, mCanceller);
	}

	@Override
	protected AggregateSolutionTable.IterableAggregateSolutionTableBuilder memoryBuilder() {
		// The in-memory builder is given no filter factories here.
		return new AggregatedLinkedSolutionTableBuilderFactory(mGroupByAttributes,
		                                                       mAggregates,
		                                                       mDictionary,
		                                                       getSolutionFactory()).get();
	}

	@Override
	protected AggregateSolutionTable.IterableAggregateSolutionTableBuilder offHeapBuilder() {
		// Gets the same memoized off-heap factory instances that the copier's suppliers produce.
		return OffHeapAggregatedSolutionTableBuilder.factory(MemoryPools.system(),
		                                                     getSolutionFactory(),
		                                                     mAggregates,
		                                                     mDictionary,
		                                                     mGroupByAttributes,
		                                                     mOffHeapFilterFactory.get(),
		                                                     mOffHeapValuesFilterFactory.get()).get();
	}

	@Override
	protected AggregateSolutionTable.AggregateSolutionTableBuilder diskBuilder() {
		// Guava's Files.createTempDir makes a new directory on each call, so every disk builder
		// writes to its own location.
		return DiskAggregatedSolutionTableBuilder.factory(Files.createTempDir(),
		                                                  getSolutionFactory(),
		                                                  mAggregates,
		                                                  mDictionary,
		                                                  mGroupByAttributes,
		                                                  mDiskFilterFactory.get(),
		                                                  mDiskValuesFilterFactory.get()).get();
	}

	/**
	 * The returned lambda builds a new builder on each get, and all of those builders receive the
	 * same aggregate map, dictionary and canceller objects.
	 */
	public static AggregateSolutionTable.AggregateSolutionTableBuilderFactory factory(SolutionFactory<?> theFactory,
	                                                                                  Collection<Integer> theArgVars,
	                                                                                  int[] theGroupByAttributes,
	                                                                                  Map<Integer, Aggregate> theAggregates,
	                                                                                  MappingDictionary theDictionary,
	                                                                                  Canceller theCanceller) {
		return () -> new FlowingOnAlertAggregateSolutionTableBuilder(theFactory,
		                                                              theArgVars,
		                                                              theGroupByAttributes,
		                                                              theAggregates,
		                                                              theDictionary,
		                                                              theCanceller);
	}
}
