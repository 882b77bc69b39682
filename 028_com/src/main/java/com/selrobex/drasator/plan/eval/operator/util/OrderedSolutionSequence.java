/*
 * Collects solutions through the builder, which wraps each one as an OrderableSolution carrying
 * its sort values, then sorts them all once in build() with OrderableSolutionComparator and hands
 * the sorted list to a sequence that yields the plain solutions in that order. Callers add every
 * solution before calling build. The sequence holds the builder's own list rather than a copy, so
 * the builder and the built sequence share one list.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.IterableSolutionSequenceBuilder;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public final class OrderedSolutionSequence implements SolutionSequence {

	private final List<OrderableSolution> mSolutions;

	public OrderedSolutionSequence(final List<OrderableSolution> theSolutions) {
		super();
		mSolutions = theSolutions;
	}

	@Override
	public CloseableIterator<Solution> iterator() {
		// Iterates the stored list in its current order and unwraps each entry to its solution, so
		// after build() this is the sorted order.
		return CloseableIterator.toCloseable(mSolutions.stream().map(OrderableSolution::solution).iterator());

	}


	@Override
	public boolean isEmpty() {
		return mSolutions.isEmpty();
	}

	@Override
	public long size() {
		// The list's int count is widened to the long that the interface expects.
		return mSolutions.size();
	}

	@Override
	public void close() throws OperatorException {
	}

	/**
	 * Both arguments go to the builder: the mappings are used to compute sort values and the
	 * ordering is used both for those values and for the comparator.
	 */
	public static IterableSolutionSequenceBuilder builder(MappingDictionary theMappings, List<OrderBy> theOrdering) {
		return new OrderableSolutionSequenceBuilder(theMappings, theOrdering);
	}

	public static final class OrderableSolutionSequenceBuilder implements IterableSolutionSequenceBuilder {
		private final List<OrderBy> mOrdering;
		private final Function<Solution, OrderableSolution> mTransformer;

		/**
		 * Entries stay in insertion order until build() sorts this list in place.
		 */
		private final List<OrderableSolution> mList = Lists.newArrayList();

		public OrderableSolutionSequenceBuilder(MappingDictionary theMappings, List<OrderBy> theOrdering) {
			mOrdering = theOrdering;
			// The transformer is created once per builder from the same ordering list that build()
			// later gives the comparator. The comparator reads sort value i for the i-th OrderBy,
			// so both must come from one list.
			mTransformer = OrderableSolution.transform(theMappings, theOrdering);
		}

		@Override
		public Iterator<Solution> iterator() {
			// Before build() this yields solutions in the order they were added, unsorted.
			return Iterators.transform(mList.iterator(), OrderableSolution::solution);
		}

		@Override
		public long size() {
			return mList.size();
		}

		@Override
		public boolean add(Solution theSolution) throws OperatorException {
			return mList.add(mTransformer.apply(theSolution));
		}

		@Override
		public SolutionSequence build() throws OperatorException {
			// Collections.sort is stable, so solutions that compare equal on every key, or whose
			// comparisons all return errors, keep the order in which they were added.
			Collections.sort(mList, new OrderableSolutionComparator(mOrdering));
			return new OrderedSolutionSequence(mList);
		}

		@Override
		public void close() throws OperatorException {
		}
	}
}
