package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.FixedSizeValueAggregate;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;

/**
 * Base of the iterators that return one aggregated solution per group: the solution holds the group-by
 * variables and the target variable of each aggregate, and is reused for every group.
 */
public abstract class BaseAggregationIterator extends AbstractIterator<Solution> implements CloseableIterator<Solution> {

	/**
	 * The aggregates, the fixed-size value aggregates first, each in the order of the map.
	 */
	protected final Aggregate[] mAggregates;

	/**
	 * The target variable of each aggregate of {@link #mAggregates}, at the same position.
	 */
	protected final int[] mTargetVars;

	protected final int[] mGroupByVars;

	protected final MappingDictionary mDictionary;

	/**
	 * The solution returned for every group; it is overwritten by the next group.
	 */
	protected final Solution mAggregatedSolution;

	protected BaseAggregationIterator(final SolutionFactory<?> theFactory, final ObjectIntMap<Aggregate> theAggregates,
	                                  final int[] theGroupByVars, final MappingDictionary theDictionary) {
		mGroupByVars = theGroupByVars;
		mDictionary = theDictionary;

		mAggregates = new Aggregate[theAggregates.size()];
		mTargetVars = new int[theAggregates.size()];
		int i = 0;
		for (ObjectIntCursor<Aggregate> aCursor : theAggregates) {
			if (aCursor.key instanceof FixedSizeValueAggregate) {
				mAggregates[i] = aCursor.key;
				mTargetVars[i++] = aCursor.value;
			}
		}
		for (ObjectIntCursor<Aggregate> aCursor : theAggregates) {
			if (!(aCursor.key instanceof FixedSizeValueAggregate)) {
				mAggregates[i] = aCursor.key;
				mTargetVars[i++] = aCursor.value;
			}
		}

		final ImmutableSet.Builder<Integer> aVars = ImmutableSet.builder();
		for (int aVar : theGroupByVars) {
			aVars.add(aVar);
		}
		for (IntCursor aCursor : theAggregates.values()) {
			aVars.add(aCursor.value);
		}
		mAggregatedSolution = theFactory.variables(aVars.build()).newSolution();
	}
}
