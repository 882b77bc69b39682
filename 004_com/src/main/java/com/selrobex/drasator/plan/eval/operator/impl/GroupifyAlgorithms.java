/*
 * Static factories for the groupify algorithms used to group or de-duplicate solutions. Group
 * variants take a sequence builder factory; distinct variants take a distinct-solutions filter
 * factory or, for a single sorted variable, a solution factory. Sorted variants also take the sort
 * key and need iterators that can both skip and reset. Every factory takes a cancel hook.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Iterator;

class GroupifyAlgorithms {

	/**
	 * The only variant that accepts any plain iterator, with no skipping or reset needed.
	 */
	static <I extends Iterator<Solution>, B extends SolutionSequence.Builder>
	GroupifyAlgorithm<I> unsortedGroup(SolutionSequence.BuilderFactory<B> theGroupBuilderFactory, CancelHook theHook) {
		return new EagerUnsortedGroupify<>(theGroupBuilderFactory, theHook);
	}

	static <I extends SkippingIterator<Solution> & ResettableIterator<Solution>>
	GroupifyAlgorithm<I> unsortedDistinct(DistinctSolutionsFilterFactory theFilterFactory, CancelHook theHook) {
		return new LazyUnsortedGroupify<>(theFilterFactory, theHook);
	}

	/**
	 * Group builders here must be resettable, unlike the unsorted variant.
	 */
	static <I extends SkippingIterator<Solution> & ResettableIterator<Solution>, B extends SolutionSequence.ResettableBuilder>
	GroupifyAlgorithm<I> sortedGroup(SolutionSequence.BuilderFactory<B> theGroupBuilderFactory, int theSortKey, CancelHook theHook) {
		return new EagerSortedGroupify<>(theGroupBuilderFactory, theSortKey, theHook);
	}

	static <I extends SkippingIterator<Solution> & ResettableIterator<Solution>>
	GroupifyAlgorithm<I> sortedDistinct(DistinctSolutionsFilterFactory theFilterFactory, int theSortKey, CancelHook theHook) {
		return new LazySortedGroupify<>(theFilterFactory, theSortKey, theHook);
	}

	/**
	 * Takes a solution factory instead of a filter factory, for distinct values of the single sort
	 * key.
	 */
	static <I extends SkippingIterator<Solution> & ResettableIterator<Solution>>
	GroupifyAlgorithm<I> sortedSingleVarDistinct(int theSortKey, SolutionFactory theFactory, CancelHook theHook) {
		return new LazySingleSortedGroupify<>(theSortKey, theFactory, theHook);
	}

}
