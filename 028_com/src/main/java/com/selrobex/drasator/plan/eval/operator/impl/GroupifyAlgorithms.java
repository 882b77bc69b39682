/*
 * Static factory methods, each returning a GroupifyAlgorithm and passing an OperationTracker to
 * it. The Eager variants take a builder factory that builds each group's contents. The Lazy
 * variants take a distinct-solutions filter factory, or, in the single-variable case, a solution
 * factory. The sorted variants also take the sort key and require inputs that are both skipping
 * and resettable; unsortedGroup alone accepts any iterator of solutions.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Iterator;

class GroupifyAlgorithms {

	static <I extends Iterator<Solution>,
	        B extends SolutionSequence.Builder> GroupifyAlgorithm<I> unsortedGroup(SolutionSequence.BuilderFactory<B> theGroupBuilderFactory, OperationTracker theTracker) {
		return new EagerUnsortedGroupify<>(theGroupBuilderFactory, theTracker);
	}

	static <I extends SkippingIterator<Solution> & ResettableIterator<Solution>> GroupifyAlgorithm<I> unsortedDistinct(DistinctSolutionsFilterFactory theFilterFactory, OperationTracker theTracker) {
		return new LazyUnsortedGroupify<>(theFilterFactory, theTracker);
	}

	/**
	 * Unlike unsortedGroup, this needs builders that can be reset, and it needs a skipping,
	 * resettable input.
	 */
	static <I extends SkippingIterator<Solution> & ResettableIterator<Solution>,
	        B extends SolutionSequence.ResettableBuilder> GroupifyAlgorithm<I> sortedGroup(SolutionSequence.BuilderFactory<B> theGroupBuilderFactory, int theSortKey, OperationTracker theTracker) {
		return new EagerSortedGroupify<>(theGroupBuilderFactory, theSortKey, theTracker);
	}
	
	static <I extends SkippingIterator<Solution> & ResettableIterator<Solution>> GroupifyAlgorithm<I> sortedDistinct(DistinctSolutionsFilterFactory theFilterFactory, int theSortKey, OperationTracker theTracker) {
		return new LazySortedGroupify<>(theFilterFactory, theSortKey, theTracker);
	}

	/**
	 * Unlike the other distinct variants, it takes a solution factory, not a filter factory.
	 */
	static <I extends SkippingIterator<Solution> & ResettableIterator<Solution>> GroupifyAlgorithm<I> sortedSingleVarDistinct(int theSortKey, SolutionFactory theFactory, OperationTracker theTracker) {
			return new LazySingleSortedGroupify<>(theSortKey, theFactory, theTracker);
	}
}
