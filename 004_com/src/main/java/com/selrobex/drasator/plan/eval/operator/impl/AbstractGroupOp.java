/*
 * Base for grouping and distinct operators: it picks a GroupifyAlgorithm at construction from the
 * child's sort order and the group variables, then serves results from the iterator that algorithm
 * returns for the child. That grouped iterator is built on the first computeNext or computeSkipTo
 * call. After that it is reset, not rebuilt, by performReset, and close closes it after the base
 * close. Subclasses supply render, which toString wraps as "Group(...)".
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

abstract class AbstractGroupOp<B extends SolutionSequence.ResettableBuilder> extends AbstractUnaryOperator implements GroupByOperator {

	/**
	 * Set only by the group-by constructor; both distinct constructors leave it empty.
	 */
	final Set<Integer> mGroupVarIndexes;

	/**
	 * Null until the first computeNext or computeSkipTo; built once from the child and then reused
	 * across resets.
	 */
	private ResettableIterator<Solution> mGroupedSolutionIteration;

	private final GroupifyAlgorithm<Operator> mGroupify;

	/**
	 * Distinct over a child: uses the sorted distinct algorithm on the child's single sort key
	 * when the child is simply sorted, otherwise the filter-based unsorted algorithm.
	 */
	AbstractGroupOp(ExecutionContext theContext, Operator theOp, DistinctSolutionsFilterFactory theFilterFactory) {
		super(theContext, theOp, theOp.getSortType());
		mGroupVarIndexes = Collections.emptySet();
		if (theOp.getSortType().isSimpleSorted()) {
			mGroupify = GroupifyAlgorithms.sortedDistinct(theFilterFactory, theOp.getSortType().getSingleSortKey(), this);
		} else {
			mGroupify = GroupifyAlgorithms.unsortedDistinct(theFilterFactory, this);
		}
	}
	/**
	 * Single-variable distinct: takes the child's first variable as the key, and the assert checks
	 * that it is the child's single sort key only when assertions are enabled.
	 */
	AbstractGroupOp(ExecutionContext theContext, Operator theOp) {
		super(theContext, theOp, theOp.getSortType());
		this.mGroupVarIndexes = Collections.emptySet();
		final int aKey = theOp.getVars().iterator().next();
		assert aKey == theOp.getSortType().getSingleSortKey();
		mGroupify = GroupifyAlgorithms.sortedSingleVarDistinct(aKey, theContext.getSolutionFactory(), this);
	}

	/**
	 * The output keeps the child's order only when isSorted holds, else it is UNSORTED. Unsorted
	 * grouping is also used whenever there are no group variables, even on a sorted child.
	 */
	AbstractGroupOp(ExecutionContext theContext, Operator theOp, SolutionSequence.BuilderFactory<B> theGroupBuilderFactory, Set<Integer> theGroupVarIndexes) {
		super(theContext, theOp, isSorted(theOp.getSortType(), theGroupVarIndexes) ? theOp.getSortType() : SortType.UNSORTED);
		this.mGroupVarIndexes = theGroupVarIndexes;
		if (mGroupVarIndexes.isEmpty() || !mSortType.isSimpleSorted()) {
			mGroupify = GroupifyAlgorithms.unsortedGroup(theGroupBuilderFactory, this);
		} else {
			mGroupify = GroupifyAlgorithms.sortedGroup(theGroupBuilderFactory, mSortType.getSingleSortKey(), this);
		}
	}

	/**
	 * Example: child sorted on key 3 gives true for group vars {1, 3} or {}, and false for {1, 2}.
	 */
	private static boolean isSorted(SortType theSortType, Collection<Integer> theGroupVarIndexes) {
		return theSortType.isSimpleSorted() &&  (theGroupVarIndexes.contains(theSortType.getSingleSortKey()) || theGroupVarIndexes.isEmpty());
	}

	@Override
	public void close() throws OperatorException {
		// The finally block closes the grouped iterator even if the base close throws.
		try {
			super.close();
		} finally {
			if (mGroupedSolutionIteration != null) {
				mGroupedSolutionIteration.close();
			}
		}
	}
	@Override
	public Set<Integer> getGroupVars() {
		return mGroupVarIndexes;
	}

	@Override
	public String toString() {
		return "Group(" + render() + ")";
	}

	protected abstract String render();

	@Override
	protected Solution computeNext() throws OperatorException {

		if (mGroupedSolutionIteration == null) {
			mGroupedSolutionIteration = buildGroups();
		}
		if (mGroupedSolutionIteration.hasNext()) {
			return mGroupedSolutionIteration.next();
		}
		return endOfData();
	}

	@Override
	protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
		if (mGroupedSolutionIteration == null) {
			mGroupedSolutionIteration = buildGroups();
		}
		// Skips inside the grouped iterator when it supports skipping, otherwise falls back to the
		// inherited computeSkipTo.
		if(mGroupedSolutionIteration instanceof SkippingIterator) {
			SkippingIterator<Solution> aSkippingIt = (SkippingIterator<Solution>) mGroupedSolutionIteration;
			return aSkippingIt.skipTo(theTarget);
		}
		return super.computeSkipTo(theTarget);
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	protected ResettableIterator<Solution> buildGroups() throws OperatorException {
		return mGroupify.groupify(mArg);

	}
	@Override
	protected void performReset() throws OperatorException {
		// Resets the cached grouped iterator if one was built; nothing happens if no solution was
		// requested yet.
		super.performReset();
		if (mGroupedSolutionIteration != null) {
			mGroupedSolutionIteration.reset();
		}
	}
}
