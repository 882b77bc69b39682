package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.aggregates.DistinctSolutionsAggregate;

import java.io.IOException;

/**
 * For aggregators that use {@link DistinctSolutionsFilter}s or {@link DistinctLongsFilter}s,
 * the filters are flowed forward into the target Builder using the flowing filter factories
 * ({@link FlowingDistinctSolutionsFilterFactory}, {@link FlowingDistinctLongsFilterFactory}).
 */
class FlowingAggregatedSolutionCopier implements AggregatedSolutionCopier {

	/**
	 * -1 when no aggregate needs a distinct-solutions filter flowed.
	 */
	private final int mDistinctSolutionsAggIndex;

	/**
	 * May be empty, in which case no values filters are flowed.
	 */
	private final int[] mDistinctValuesAggIndexes;

	private FlowingDistinctSolutionsFilterFactory mSolutionsFilterFactory;

	private FlowingDistinctLongsFilterFactory mValuesFilterFactory;

	FlowingAggregatedSolutionCopier(int theDistinctSolutionsAggIndex,
	                               int[] theDistinctValuesAddIndexes,
	                               FlowingDistinctSolutionsFilterFactory theSolutionsFilterFactory,
	                               FlowingDistinctLongsFilterFactory theValuesFilterFactory) {
		mDistinctSolutionsAggIndex = theDistinctSolutionsAggIndex;
		mDistinctValuesAggIndexes = theDistinctValuesAddIndexes;
		mSolutionsFilterFactory = theSolutionsFilterFactory;
		mValuesFilterFactory = theValuesFilterFactory;
	}

	@Override
	public void copy(IterableSolutionSequenceBuilder theFrom,
	                 CopyingSolutionSequenceBuilders.SequenceBuilder theTo,
	                 Canceller theCanceller) throws OperatorException {
		// Before each solution is added to the target, its aggregates' filters are moved into
		// filters from the target factories. This lets them keep deduplicating against everything
		// seen before the move.
		Streams.stream(theFrom)
		       .map(theSolution -> (AggregatedSolution) theSolution)
		       .forEach(theSolution -> {
			       try {
				       // If handleCancel returns rather than throwing, this solution is still
				       // flowed and added.
				       if (theCanceller.isCanceled()) {
					       theCanceller.handleCancel();
				       }
				       flowDistinctSolutionsFilter(theSolution);
				       flowDistinctValuesFilters(theSolution);
				       theTo.add(theSolution);
			       }
			       catch (IOException theE) {
				       // Wrapped because the forEach lambda cannot throw the checked IOException.
				       throw new OperatorException(theE);
			       }
		       });
		// The factories advance only after the whole source is copied. Every solution of one copy
		// therefore flows into the same target factories.
		mSolutionsFilterFactory = mSolutionsFilterFactory.nextFactory();
		mValuesFilterFactory = mValuesFilterFactory.nextFactory();
	}

	private void flowDistinctSolutionsFilter(AggregatedSolution theSolution) throws IOException {
		if (mDistinctSolutionsAggIndex >= 0) {
			// select the target aggregate
			DistinctSolutionsAggregate aAgg = (DistinctSolutionsAggregate) theSolution.getAggregates()
			                                                                          .get(mDistinctSolutionsAggIndex);
			// consume its filter
			DistinctSolutionsFilter aFilter = aAgg.getDistinctSolutionsFilter();

			// flow it into the factory's tracked `next` filter
			DistinctSolutionsFilter aFlownFilter = mSolutionsFilterFactory.flowToNext(aFilter);

			// provide the said, `next` filter to make only new distinct solutions
			aAgg.setDistinctSolutionsFilter(aFlownFilter);
		}
	}

	private void flowDistinctValuesFilters(AggregatedSolution theSolution) throws IOException {
		// Every listed aggregate flows through the one shared values factory.
		for (int aAggIndex : mDistinctValuesAggIndexes) {
			// select the target aggregate
			Aggregate aAgg = theSolution.getAggregates().get(aAggIndex);

			// consume its filter
			DistinctLongsFilter aFilter = aAgg.getDistinctLongsFilter();

			// flow it into the factory's tracked `next` filter
			DistinctLongsFilter aFlownFilter = mValuesFilterFactory.flowToNext(aFilter);

			// provide the said, `next` filter to make only new distinct values
			aAgg.setDistinctValuesFilter(aFlownFilter);
		}
	}
}
