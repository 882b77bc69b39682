/*
 * Builds an off-heap table of grouped aggregate rows. The inserter treats each address it receives
 * as an off-heap linked list of AggregatedSolution entries, and it either folds an incoming
 * solution into a matching stored entry or appends a new one. The factory picks a single- or
 * multi-attribute key serializer and hash funnel from the number of group-by attributes and passes
 * them, with sinks and funnels, to the base off-heap builder. After the base build finishes, a
 * post-build callback disposes both distinct-filter factories. The built table is then wrapped as
 * a lazy aggregate table over the inserter's mapping dictionary.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.FixedSizeObjectSerializer;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.common.memory.OffHeapCollection;
import com.selrobex.common.memory.OffHeapLinkedList;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.AggregateSolutionSerializer;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.eval.operator.AggregateSolutionTable;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.hash.Funnel;

import java.io.IOException;
import java.util.Map;

/**
 * Extends the generic off-heap builder with two things: the mapping dictionary used to expose the
 * result, and a hook that runs once the base table exists.
 */
public class OffHeapAggregatedSolutionTableBuilder extends OffHeapSolutionTable.OffHeapSolutionTableBuilder<Solution> implements AggregateSolutionTable.IterableAggregateSolutionTableBuilder {

	private final MappingDictionary mMappings;
	private final Runnable mPostBuild;

	public OffHeapAggregatedSolutionTableBuilder(MemoryPool thePool, OffHeapAggregateInserter theInserter,
	                                             FixedSizeObjectSerializer<SolutionKey> theSolutionKeySerializer,
	                                             Funnel<SolutionKey> theHashFunnel, SolutionKeySink theBuildSink,
	                                             SolutionFunnel theBuildFunnel, Runnable thePostBuild) {
		// The public constructor gives the same sink and funnel both the build role and the table
		// role, so keys are written and hashed the same way in both phases.
		this(thePool, theInserter, theSolutionKeySerializer, theHashFunnel, theBuildSink, theBuildFunnel, theBuildSink, theBuildFunnel, thePostBuild);
	}

	OffHeapAggregatedSolutionTableBuilder(MemoryPool thePool, OffHeapAggregateInserter theInserter,
	                                      FixedSizeObjectSerializer<SolutionKey> theSolutionKeySerializer,
	                                      Funnel<SolutionKey> theHashFunnel,
	                                      SolutionKeySink theBuildSink, Funnel<Solution> theBuildFunnel,
	                                      SolutionKeySink theTableSink, SolutionFunnel theTableFunnel,
	                                      Runnable thePostBuild) {
		super(thePool, theInserter, theSolutionKeySerializer, theHashFunnel, theBuildSink, theBuildFunnel, theTableSink, theTableFunnel);
		// The dictionary comes from the inserter rather than from a separate argument, so the lazy
		// table reads values through the same mappings the aggregates were evaluated with.
		mMappings = theInserter.mMappings;
		mPostBuild = thePostBuild;
	}

	@Override
	public AggregateSolutionTable build() {
		// The base build must finish before the hook runs, because the hook disposes the filter
		// factories that the inserter's serializer and aggregate inserter were created with.
		SolutionTable aTable = super.build();
		mPostBuild.run();
		return AggregateSolutionTable.lazy(aTable, mMappings);
	}

	/**
	 * Only captures its arguments; each call to get() on the returned factory creates a fresh
	 * inserter and builder that share those arguments.
	 */
	public static OffHeapAggregateSolutionTableBuilderFactory factory(MemoryPool theMemoryPool,
	                                                                  SolutionFactory<?> theFactory,
	                                                                  Map<Integer, Aggregate> theAggregates,
	                                                                  MappingDictionary theDictionary,
	                                                                  int[] theGroupByAttributes,
	                                                                  DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory,
	                                                                  DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
		return new OffHeapAggregateSolutionTableBuilderFactory(theMemoryPool, theFactory, theAggregates,
		                                                       theDictionary, theGroupByAttributes, theDistinctSolutionsFilterFactory,
		                                                       theDistinctLongsFilterFactory);
	}

	/**
	 * Holds everything needed to build one aggregate table. The distinct-filter factories are
	 * shared by every builder this object hands out.
	 */
	public static final class OffHeapAggregateSolutionTableBuilderFactory implements AggregateSolutionTable.AggregateSolutionTableBuilderFactory<AggregateSolutionTable.IterableAggregateSolutionTableBuilder> {

		final MemoryPool mMemoryPool;
		final SolutionFactory<?> mFactory;
		final Map<Integer, Aggregate> mAggregates;
		final MappingDictionary mDictionary;
		final int[] mGroupByAttributes;
		final DistinctSolutionsFilterFactory mDistinctSolutionsFilterFactory;
		final DistinctLongsFilterFactory mDistinctLongsFilterFactory;

		OffHeapAggregateSolutionTableBuilderFactory(MemoryPool theMemoryPool, SolutionFactory<?> theFactory,
		                                            Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, int[] theGroupByAttributes,
		                                            DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory, DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
			mMemoryPool = theMemoryPool;
			mFactory = theFactory;
			mAggregates = theAggregates;
			mDictionary = theDictionary;
			mGroupByAttributes = theGroupByAttributes;
			mDistinctSolutionsFilterFactory = theDistinctSolutionsFilterFactory;
			mDistinctLongsFilterFactory = theDistinctLongsFilterFactory;
		}

		@Override
		public AggregateSolutionTable.IterableAggregateSolutionTableBuilder get() {
			OffHeapAggregateInserter aInserter = new OffHeapAggregateInserter(mFactory, mAggregates, mDictionary,
			                                                                  mGroupByAttributes, mDistinctSolutionsFilterFactory,
			                                                                  mDistinctLongsFilterFactory);
			FixedSizeObjectSerializer<SolutionKey> aKeySerializer;
			Funnel<SolutionKey> aKeyFunnel;
			// Exactly one group-by attribute selects the single-key layout. Any other length,
			// including zero, selects the multi-key layout sized to that length, so grouping by
			// three attributes uses MultiSolutionKey.serializer(3). The raw casts only bridge the
			// generic key types.
			if (mGroupByAttributes.length == 1) {
				aKeySerializer = (FixedSizeObjectSerializer) SingleSolutionKey.serializer();
				aKeyFunnel = (Funnel) SingleSolutionKey.hasher();
			}
			else {
				aKeySerializer = (FixedSizeObjectSerializer) MultiSolutionKey.serializer(mGroupByAttributes.length);
				aKeyFunnel = (Funnel) MultiSolutionKey.hasher();
			}

			// The hook is created per builder, but it disposes the factory-level filter factories
			// that all builders from this object share.
			return new OffHeapAggregatedSolutionTableBuilder(mMemoryPool, aInserter, aKeySerializer, aKeyFunnel,
			                                                 SolutionKeySinks.of(mGroupByAttributes.length),
			                                                 SolutionFunnels.of(mGroupByAttributes),
			                                                 () -> {
				                                                 // Runnable cannot throw checked exceptions, so an
				                                                 // IOException from either dispose call is rethrown
				                                                 // wrapped in an OperatorException.
				                                                 try {
					                                                 mDistinctSolutionsFilterFactory.dispose();
					                                                 mDistinctLongsFilterFactory.dispose();
				                                                 }
				                                                 catch (IOException theE) {
					                                                 throw new OperatorException(theE);
				                                                 }
			                                                 });
		}
	}

	/**
	 * Uses one serializer both to write entries and to read them back, and keeps the address of
	 * the last list it wrote so the caller can record where a key's bucket now lives.
	 */
	static final class OffHeapAggregateInserter implements OffHeapSolutionInserter<Solution> {

		private final AggregateSolutionSerializer mSerializer;
		private final MappingDictionary mMappings;
		private final AggregatedInserter mInserter;
		private final SolutionIndexer mIndexer;
		/**
		 * Updated on every insert from the list's address after the add, not from the address
		 * passed in, so a list whose address changes on insert is still tracked.
		 */
		private long mLastAddress;

		private OffHeapAggregateInserter(SolutionFactory<?> theFactory, Map<Integer, Aggregate> theAggregates,
		                                 MappingDictionary theMappings, int[] theGroupByAttributes,
		                                 DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory,
		                                 DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
			mSerializer = AggregateSolutionSerializer.create(theFactory, theGroupByAttributes, theAggregates,
			                                                 theDistinctSolutionsFilterFactory,
			                                                 theDistinctLongsFilterFactory);
			mMappings = theMappings;
			mIndexer = SolutionIndexers.of(theGroupByAttributes);
			mInserter = SolutionInserters.aggregate(theGroupByAttributes, theAggregates, theMappings,
			                                        theFactory, theDistinctSolutionsFilterFactory,
			                                        theDistinctLongsFilterFactory);
		}

		@Override
		public SolutionSerializer getSerializer() {
			return mSerializer;
		}

		@Override
		public OffHeapCollection<Solution> create(long theExpectedSize) {
			// The expected size is not used, and the list is allocated from the system pool rather
			// than from the pool given to the builder.
			return new OffHeapLinkedList<>(MemoryPools.system(), mSerializer, mSerializer);
		}

		@Override
		public OffHeapCollection<Solution> getView(long theAddress) {
			return OffHeapLinkedList.view(MemoryPools.system(), theAddress, mSerializer, mSerializer);
		}

		@Override
		public AggregatedSolution insert(Solution theSolution, Long theAddress) {
			// The address names an existing bucket list; the view reads and changes it in place.
			OffHeapCollection<Solution> aCollection = getView(theAddress);

			Solution aResult = null;
			// An already aggregated solution skips the merge step and is appended as its own
			// entry.
			if (!(theSolution instanceof AggregatedSolution)) {
				// Finds the first stored entry whose group-by values are compatible with the
				// incoming raw solution, then evaluates that entry's aggregates against the
				// solution seen through the mapping dictionary.
				aResult = aCollection.updateFirst(
						theStored -> mIndexer.compatible(theStored, theSolution),
						theStored -> {
							AggregatedSolution aAggregated = (AggregatedSolution) theStored;

							try {
								aAggregated.evaluateAggregates(new ValueSolution(theSolution, mMappings));
								return aAggregated;
							}
							catch (ExpressionEvaluationException theE) {
								// An evaluation error does not propagate; the updater returns null
								// for this entry instead.
								return null;
							}
						}
				                        );
			}

			// A null result, as when the input was already aggregated or no stored entry matched,
			// makes the input the head of a new entry appended to the list.
			if (aResult == null) {
				aResult = head(theSolution);

				aCollection.add(aResult);
			}

			mLastAddress = aCollection.address();

			return (AggregatedSolution) aResult;
		}

		@Override
		public AggregatedSolution head(Solution theSolution) {
			// A raw solution is turned into a new aggregate row by the aggregate inserter; an
			// aggregated one is reused unchanged.
			return theSolution instanceof AggregatedSolution
			       ? (AggregatedSolution) theSolution
			       : mInserter.head(theSolution);
		}

		@Override
		public long getLastOffHeapAddress() {
			return mLastAddress;
		}
	}
}
