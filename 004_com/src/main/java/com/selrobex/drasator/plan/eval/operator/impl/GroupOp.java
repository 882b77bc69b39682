/*
 * Groups solutions from the argument operator and computes aggregate values per group. When there
 * are no group variables, or the single group variable is the argument's single sort key, a
 * streaming builder that folds each run of input into one output solution replaces the supplied
 * in-memory builder factory. An input with no solutions and no group variables still yields one
 * solution holding the aggregates' values over nothing. The streaming builders work on copies of
 * the aggregates, while the empty-group path and close use the originals in mAggregates.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.DistinctAggregate;
import com.selrobex.drasator.plan.aggregates.DistinctSolutionsAggregate;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Implements the group by phase of a query by grouping the solutions from the argument operator, according to the specified group and aggregate expressions.
 * </p>
 */
final class GroupOp extends AbstractGroupOp<AggregatedSolutionSequence.AggregatedBuilder> {

	/**
	 * Keys are output variable indexes; each maps to the aggregate whose value is stored in that
	 * variable.
	 */
	private final Map<Integer, Aggregate> mAggregates;

	GroupOp(ExecutionContext theContext,
	        Operator theOp,
	        SolutionFactory<?> theOpSolutionFactory,
	        Set<Integer> theGroupVarIndexes,
	        Map<Integer, Aggregate> theAggregates,
	        AggregatedSolutionSequence.AggregatedFactory theBuilderFactory,
					DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory,
	        DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
		// The builder factory is chosen before the base constructor runs, based on the argument's
		// sort type and the group variables.
		super(theContext,
		      theOp,
		      getAggregatedSequenceBuilderFactory(theOp, theGroupVarIndexes, theAggregates, theContext.getMappings(), theOpSolutionFactory, theBuilderFactory,
		                                          theDistinctSolutionsFilterFactory, theDistinctLongsFilterFactory),
		      theGroupVarIndexes);
		mAggregates = theAggregates;
	}

	private static AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceBuilderFactory(final Operator theOp,
	                                                                                                Set<Integer> theGroupVarIndexes,
	                                                                                                final Map<Integer, Aggregate> theAggregates,
	                                                                                                final MappingDictionary theMappings,
	                                                                                                final SolutionFactory<?> theArgSolutionFactory,
	                                                                                                final AggregatedSolutionSequence.AggregatedFactory theBuilderFactory,
																																																final DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory,
	                                                                                                final DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
		SortType aOpSortType = theOp.getSortType();
		// Create a streaming builder if we can perform a single-run grouping (thus streaming aggregation)
		if (theGroupVarIndexes.isEmpty() || (theGroupVarIndexes.size() == 1 && aOpSortType.isSimpleSorted() && aOpSortType.getSingleSortKey() == theGroupVarIndexes.iterator().next())) {
			// The cancel hook is ignored, and each call makes a fresh builder with its own
			// aggregate copies.
			return theCancelHook -> new StreamingAggregatedSequenceBuilder(theGroupVarIndexes, theAggregates, theMappings, theArgSolutionFactory, theDistinctSolutionsFilterFactory, theDistinctLongsFilterFactory);
		}
		// otherwise use the general-purpose mechanism for instantiating the in-memory aggregated sequence
		return theBuilderFactory;
	}

	@Override
	protected ResettableIterator<Solution> buildGroups() throws OperatorException {
		// This runs when the argument produces no solutions at all and there are no group variables
		// (grouping by variables gives no group then).
		if (!mArg.hasNext() && mGroupVarIndexes.isEmpty()) {
			return buildEmptyGroup();
		}
		return super.buildGroups();
	}

	private ResettableIterator<Solution> buildEmptyGroup() throws OperatorException {
		// empty groups may contain only the aggregate variables
		SolutionFactory<?> aFactory = getExecutionContext().getSolutionFactory().variables(mAggregates.keySet());
		// The output solution has only the aggregate variables, since there is no group value to
		// hold.
		Solution aOutput = aFactory.variables(mAggregates.keySet()).newSolution();
		MappingDictionary aMappings = getMappings();

		mAggregates.forEach((theVar, theAgg) -> {
			ValueOrError aResult = theAgg.get();
			// An aggregate that yields an error leaves its variable unset; other values are stored
			// through the mappings dictionary.
			if (!aResult.isError()) {
				aOutput.set(theVar, aMappings.add(aResult.value()));
			}
		});

		// The comparator treats all solutions as equal, which is enough for a one-element
		// iterator.
		return SkippingIterators.singletonIterator(aOutput, (s1, s2) -> 0);
	}

	@Override
	protected String render() {
		StringBuilder aArgs = new StringBuilder();
		if (!mGroupVarIndexes.isEmpty()) {
			aArgs.append("by=[").append(Joiner.on(", ").join(mGroupVarIndexes)).append("]");
		}

		if (!mAggregates.isEmpty()) {
			aArgs.append(" aggregates=[").append(Joiner.on(", ").withKeyValueSeparator(" as ").join(mAggregates)).append("]");
		}

		return aArgs.toString().trim();
	}

	@Override
	public Set<Integer> getVars() {
		// A view over both sets, so the result covers group vars and aggregate outputs without
		// copying them.
		return Sets.union(getGroupVars(), mAggregates.keySet());
	}

	@Override
	public void close() {
		// The aggregates are closed first; super.close runs in finally, so it still runs if an
		// aggregate throws.
		try {
			for (Aggregate aAgg : mAggregates.values()) {
				aAgg.close();
			}
		} finally {
			super.close();
		}
	}

	/**
	 * Accumulates one group at a time into a single reused output solution: add folds each input
	 * into every aggregate, and build emits the group and rearms for the next run.
	 */
	private static final class StreamingAggregatedSequenceBuilder implements AggregatedSolutionSequence.AggregatedBuilder {
		private final Solution mAggSolution;
		/**
		 * -1 when there are no group variables; otherwise the single group variable, as the
		 * factory allows at most one.
		 */
		private final int mGroupVar;
		/**
		 * Reused wrapper that holds the current input's values for the aggregates, refilled on
		 * each add.
		 */
		private final ValueSolution mValueSolution = new ValueSolution();
		private final int[] mAggregateVars;
		private final Aggregate[] mAggregates;
		private final MappingDictionary mDictionary;
		/**
		 * True until the first add after construction, build or reset; size reports 0 or 1 from
		 * it.
		 */
		private boolean mInitNeeded = true;
		StreamingAggregatedSequenceBuilder(Set<Integer> theGroupVarIndexes, Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary,
		                                   SolutionFactory<?> theSolutionFactory,
		                                   DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory,
		                                   DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
			mGroupVar = theGroupVarIndexes.isEmpty() ? -1 : theGroupVarIndexes.iterator().next();

			Set<Integer> aVars = Sets.union(theGroupVarIndexes, theAggregates.keySet());
			mAggSolution = theSolutionFactory.variables(aVars).newSolution();
			mAggregateVars = new int[theAggregates.size()];
			mAggregates = new Aggregate[theAggregates.size()];
			mDictionary = theDictionary;
			int i = 0;
			for (Map.Entry<Integer, Aggregate> aEntry : theAggregates.entrySet()) {
				mAggregateVars[i] = aEntry.getKey();
				// Copies are taken, so this builder's state is separate from the originals;
				// mAggregateVars[i] pairs with mAggregates[i].
				mAggregates[i++] = initAggregate(aEntry.getValue().copy(), theDistinctSolutionsFilterFactory, theDistinctLongsFilterFactory);
			}
		}

		private Aggregate initAggregate(Aggregate theAggregate, DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory, DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
			// Distinct aggregates are wrapped: a wildcard argument filters whole solutions, any
			// other argument filters long values.
			if (theAggregate.isDistinct()) {
				if (Expressions.isWildcard(theAggregate.getArg())) {
					return new DistinctSolutionsAggregate(theAggregate, theDistinctSolutionsFilterFactory);
				} else {
					return new DistinctAggregate(theAggregate, theDistinctLongsFilterFactory);
				}
			}
			else {
				return theAggregate;
			}
		}

		@Override
		public long size() {
			return mInitNeeded ? 0 : 1;
		}

		@Override
		public boolean add(Solution theSolution) throws OperatorException {
			if (mInitNeeded) {
				mInitNeeded = false;
				if (mGroupVar >= 0) {
					// The group value is taken from the first solution of the run only, as every
					// solution in a run shares it.
					mAggSolution.set(mGroupVar, theSolution.get(mGroupVar));
				}
			}

			// Values are resolved through the dictionary before each aggregate sees them.
			mValueSolution.set(theSolution, mDictionary);
			for (Aggregate aAgg : mAggregates) {
				aAgg.evaluate(mValueSolution);
			}
			return true;
		}

		@Override
		public SolutionSequence build() throws OperatorException {
			if (mInitNeeded) {
				// With no add since the last build, there is no group to emit.
				return SolutionSequences.empty();
			}
			else {
				for (int i = 0; i < mAggregateVars.length; i++) {
					ValueOrError aAggValue = mAggregates[i].get();
					if (!aAggValue.isError()) {
						// Aggregate results are added to the dictionary and the returned id is
						// stored; error results are skipped.
						mAggSolution.set(mAggregateVars[i], mDictionary.add(aAggValue.value()));
					}
				}
				// Rearms so the next add sets the group value again; the same output solution is
				// returned each time.
				mInitNeeded = true;
				return SolutionSequences.singleton(mAggSolution);
			}
		}

		@Override
		public SolutionSequence buildFlyweight() {
			// build already returns the reused solution, so no separate flyweight form is needed.
			return build();
		}

		@Override
		public void close() throws OperatorException {
			for( Aggregate aAgg : mAggregates ) {
				aAgg.close();
			}
		}

		@Override
		public void reset() {
			for (Aggregate aAgg : mAggregates) {
				aAgg.reset();
			}
			// The output solution is cleared as well as the aggregates, so no group or aggregate
			// value survives a reset.
			mAggSolution.clear();
			mInitNeeded = true;
		}
	}
}
