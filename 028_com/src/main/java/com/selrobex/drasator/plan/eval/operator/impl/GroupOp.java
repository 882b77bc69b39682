/*
 * Groups the rows of a child operator and computes aggregate values for each group, relying on
 * AbstractGroupOp to drive grouping through a builder factory chosen at construction. With no
 * group variables, or with exactly one that the input is simply sorted on, a streaming builder is
 * used: it folds each group's rows into its aggregates as they arrive and emits one solution per
 * group. In every other case the supplied factory is used. Empty input with no group variables is
 * special-cased so that one row of initial aggregate values is still produced. Closing releases
 * every aggregate before the superclass.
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
 * Implements a group-by with aggregates
 */
final class GroupOp extends AbstractGroupOp<AggregatedSolutionSequence.AggregatedBuilder> {

	/**
	 * Maps each output variable index to the aggregate that computes it; its keys join the group
	 * variables as this operator's output variables.
	 */
	private final Map<Integer, Aggregate> mAggregates;

	/**
	 * Instantiates a new group results operator.
	 *
	 * @param theGroupVars   the group by var indexes
	 * @param theAggregates  the aggregates
	 */
	GroupOp(final ExecutionContext theContext,
	        final Operator theOp,
	        final SolutionFactory<?> theOpSolutionFactory,
	        final Set<Integer> theGroupVars,
	        final Map<Integer, Aggregate> theAggregates,
	        final AggregatedSolutionSequence.AggregatedFactory theBuilderFactory,
	        final DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory,
	        final DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
		// The factory is picked once here, from the input's sort order at construction time, and
		// is fixed for the life of the operator.
		super(theContext, theOp,
		      // Choose the appropriate aggregated builder factory, based on if we can do a streaming aggregation
		      getAggregatedSequenceBuilderFactory(theOp, theGroupVars, theAggregates, theContext.getMappings(), theOpSolutionFactory, theBuilderFactory, theDistinctSolutionsFilterFactory, theDistinctLongsFilterFactory), theGroupVars);
		mAggregates = theAggregates;
	}

	/**
	 * Used only by copyForArgument: it takes the existing grouping algorithm as is instead of
	 * choosing a builder factory again.
	 */
	private GroupOp(final ExecutionContext theContext,
                    final Operator theOp,
                    final Set<Integer> theGroupVars,
                    final Map<Integer, Aggregate> theAggregates,
                    final GroupifyAlgorithm<Operator> theGroupAlgo) {
		super(theContext, theOp, theGroupVars, theGroupAlgo);
		mAggregates = theAggregates;
	}

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		// The copy shares the aggregates map and the grouping algorithm with this operator; only
		// the input operator differs.
		return new GroupOp(mExecutionContext, theArg, mGroupVarIndexes, mAggregates, mGroupify);
	}

	private static AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceBuilderFactory(Operator theOp, Set<Integer> theGroupVars, Map<Integer, Aggregate> theAggregates, MappingDictionary theMappings, final SolutionFactory<?> theArgSolutionFactory, AggregatedSolutionSequence.AggregatedFactory theBuilderFactory, final DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory, final DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
		// Streaming aggregation is possible with no group vars, or with a single group var that the input is sorted on
		SortType aOpSortType = theOp.getSortType();


		// Trace: group vars {} always streams; {3} over input simply sorted on key 3 streams; {3}
		// over input sorted on 5, or group vars {3, 5}, return the supplied factory.
		if (!theGroupVars.isEmpty() &&
		    (
			 theGroupVars.size() != 1
			 || !aOpSortType.isSimpleSorted()
			 || aOpSortType.getSingleSortKey() != theGroupVars.iterator().next())) {
			return theBuilderFactory;
		}
		else {
			// The hook argument is ignored, and each call builds a new builder holding its own
			// copies of the aggregates.
			return hook -> new StreamingAggregatedSequenceBuilder(theGroupVars, theAggregates, theMappings, theArgSolutionFactory, theDistinctSolutionsFilterFactory, theDistinctLongsFilterFactory);
		}
	}

	@Override
	protected ResettableIterator<Solution> buildGroups() throws OperatorException {

		// With no input and no group vars, grouping would yield no rows. Instead, a single row
		// holding each aggregate's initial value is returned.
		if (!mArg.hasNext() && mGroupVarIndexes.isEmpty()) {
			// mArg.hasNext() only peeks, so when groups are built the input has not lost a row.
			return buildEmptyGroup();
		}
		else {
			return super.buildGroups();
		}
	}

	private ResettableIterator<Solution> buildEmptyGroup() throws OperatorException {
		// with no input data, produce a single solution holding the value of each aggregate (typically zero)
		final SolutionFactory<?> aFactory = getExecutionContext().getSolutionFactory().variables(mAggregates.keySet());

		// Every aggregate variable is declared on the output solution, but only those whose
		// aggregate yields a value get bound.
		final Solution aOutput = aFactory.variables(mAggregates.keySet()).newSolution();
		final MappingDictionary aMappings = getMappings();

		mAggregates.forEach((theVar, theAgg) -> {
			final ValueOrError aResult = theAgg.get();

			if (!aResult.isError()) {
				// The aggregate's value is stored as the id the mapping dictionary returns for it,
				// not as the raw value.
				aOutput.set(theVar, aMappings.add(aResult.value()));
			}
		});

		// The comparator treats every pair of solutions as equal; with one element, no real
		// ordering is needed.
		return SkippingIterators.singletonIterator(aOutput, (s1, s2) -> 0);
	}

	@Override
	protected String render() {
		// Trace: group vars [1, 2] with aggregates {3=a} render as "by=[1, 2] aggregates=[3 as
		// a]"; with no group vars, trim removes the leading space.
		StringBuilder aArgs = new StringBuilder();

		if (!mGroupVarIndexes.isEmpty()) {
			aArgs.append("by=[")
			     .append(Joiner.on(", ").join(mGroupVarIndexes))
			     .append("]");
		}
		if (!mAggregates.isEmpty()) {
			aArgs.append(" aggregates=[")
			     .append(Joiner.on(", ").withKeyValueSeparator(" as ").join(mAggregates))
			     .append("]");
		}
		return aArgs.toString().trim();
	}

	@Override
	public Set<Integer> getVars() {
		return Sets.union(getGroupVars(), mAggregates.keySet());
	}

	@Override
	public void close() {
		// The finally block makes the superclass close run even when an aggregate's close throws.
		try {
			for (Aggregate aAgg : mAggregates.values()) {
				aAgg.close();
			}
		}
		finally {
			super.close();
		}
	}
	
	/**
	 * An {@link AggregatedSolutionSequence.AggregatedBuilder} implementation that can run a single-var streaming aggregation over a single-var ordered input.
	 */
	private static final class StreamingAggregatedSequenceBuilder implements AggregatedSolutionSequence.AggregatedBuilder {

		/**
		 * One solution object is reused for every group: group value and aggregate results are
		 * written into it, and build returns it.
		 */
		private final Solution mAggSolution;
		private final int mGroupVar;
		private final ValueSolution mValueSolution = new ValueSolution();
		private final int[] mAggregateVars;
		private final Aggregate[] mAggregates;
		private final MappingDictionary mDictionary;
		/**
		 * True while no row has been added since the last build or reset, meaning no group is
		 * pending.
		 */
		private boolean mInitNeeded = true;

		StreamingAggregatedSequenceBuilder(Set<Integer> theGroupVars, Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory, final DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory, final DistinctLongsFilterFactory theDistinctLongsFilterFactory) {

			// -1 marks the no-group-variable case, in which add never binds a group value.
			mGroupVar = theGroupVars.isEmpty() ? -1: theGroupVars.iterator().next();

			mAggSolution = theSolutionFactory.variables(Sets.union(theGroupVars, theAggregates.keySet())).newSolution();

			mAggregateVars = new int[theAggregates.size()];
			mAggregates = new Aggregate[theAggregates.size()];
			mDictionary = theDictionary;
			int i = 0;

			// The two arrays are filled in the same entry order, so index i pairs an output
			// variable with its aggregate.
			for (Map.Entry<Integer, Aggregate> aEntry : theAggregates.entrySet()) {
				mAggregateVars[i] = aEntry.getKey();
				// Copying keeps this builder's running state apart from the operator's own
				// aggregates, which buildEmptyGroup reads.
				mAggregates[i] = initAggregate(aEntry.getValue().copy(), theDistinctSolutionsFilterFactory, theDistinctLongsFilterFactory);
				i++;
			}
		}

		/**
		 * A distinct aggregate over the wildcard is wrapped to deduplicate whole solutions; any
		 * other distinct aggregate is wrapped to deduplicate long values; a non-distinct one is
		 * returned unchanged.
		 */
		private Aggregate initAggregate(Aggregate theAggregate, final DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory, final DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
			if (theAggregate.isDistinct()) {
				if (Expressions.isWildcard(theAggregate.getArg())){
					return new DistinctSolutionsAggregate(theAggregate, theDistinctSolutionsFilterFactory);
				}
				else {
					return new DistinctAggregate(theAggregate, theDistinctLongsFilterFactory);
				}
			}
			else {
				return theAggregate;
			}
		}

		@Override
		public long size() {
			// At most one group is pending at a time, so the size is either 0 or 1.
			return mInitNeeded ? 0 : 1;
		}

		@Override
		public boolean add(Solution theSolution) throws OperatorException {

			if (mInitNeeded) { // first solution of the group: record the group value
				mInitNeeded = false;

				if (mGroupVar >= 0) {
					// Only the first row of a group sets the group value; later rows are taken to
					// share it, and nothing here checks that.
					mAggSolution.set(mGroupVar, theSolution.get(mGroupVar));
				}
			}

			// The row is decoded through the dictionary into one reused value holder, which every
			// aggregate then evaluates.
			mValueSolution.set(theSolution, mDictionary);

			for (Aggregate aAgg : mAggregates) {
				aAgg.evaluate(mValueSolution);
			}
			return true;
		}

		@Override
		public SolutionSequence build() throws OperatorException {
			if (mInitNeeded) {
				// A group with no rows yields nothing, not a row of initial values.
				return SolutionSequences.empty();
			}
			
			for (int i = 0 ; i < mAggregateVars.length; i++) {
				ValueOrError aAggValue = mAggregates[i].get();

				if (!aAggValue.isError()) {
					// A result that is an error skips setValue, so that variable is not written
					// for this group.
					mAggSolution.setValue(mAggregateVars[i], aAggValue.value(), mDictionary);
				}
			}
			// Clearing the flag here lets the next add start a new group and bind its group value.
			mInitNeeded = true;

			return SolutionSequences.singleton(mAggSolution);
		}

		@Override
		public SolutionSequence buildFlyweight() {
			// The flyweight form is the same as build, which already returns the reused solution.
			return build();
		}

		@Override
		public void close() throws OperatorException {
			for (Aggregate aAgg : mAggregates) {
				aAgg.close();
			}
		}

		@Override
		public void reset() {
			// Resetting the aggregates, the solution and the flag returns the builder to its state
			// just after construction.
			for (Aggregate aAgg : mAggregates) {
				aAgg.reset();
			}
			mAggSolution.clear();
			mInitNeeded = true;
		}
	}
}
