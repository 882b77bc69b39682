/*
 * Walks the operators in their set's insertion order, draining each before moving to the next, and
 * reports the union of their variables. The current operator is held as the active iterator, and
 * exhausted ones are skipped inside computeNext. For example, with A yielding two rows, B none and
 * C one, the output is A1, A2, C1, then end. Reset resets every operator and restarts from the
 * first.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Concatenates the results of several operators, in order, into one operator.
 */
final class PipelineOp extends AbstractOperator {

	private Iterator<Solution> mIter;

	private Iterator<Operator> mOperatorsIterator;

	private final LinkedHashSet<Operator> mOperators;

	PipelineOp(LinkedHashSet<Operator> theOperators) {
		// No execution context is passed to the base operator.
		super(null, SortType.UNSORTED);
		mOperators = theOperators;
		mOperatorsIterator = theOperators.iterator();
		// An empty set leaves the active iterator null, so the first computeNext reports end of
		// data straight away.
		mIter = mOperatorsIterator.hasNext() ? mOperatorsIterator.next() : null;
	}

	@Override
	public Set<Integer> getVars() {
		// Collects into a set, so a variable shared by several operators appears once.
		return mOperators.stream().flatMap(theOp -> theOp.getVars().stream()).collect(Collectors.toSet());
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		for(Operator op : mOperators) {
			op.accept(theVisitor);
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Looping rather than advancing once lets any run of empty operators be skipped within a
		// single call.
		while (mIter != null) {
			if (mIter.hasNext()) {
				return mIter.next();
			}
			else {
				mIter = mOperatorsIterator.hasNext() ? mOperatorsIterator.next() : null;
			}
		}
		return endOfData();
	}

	@Override
	protected void performReset() throws OperatorException {
		for(Operator op : mOperators) {
			op.reset();
		}
		// A fresh set iterator is needed because the previous one may already be exhausted.
		mOperatorsIterator = mOperators.iterator();
		mIter = mOperatorsIterator.hasNext() ? mOperatorsIterator.next() : null;
	}
}
