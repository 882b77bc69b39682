/*
 * Adapts an Iteration of solutions into an operator. computeNext checks for cancellation, pulls
 * the next solution from the iteration and hands back either that solution or a copy of it. Size,
 * variable IDs and sort type are fixed at construction and only reported back.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.IteratorOperator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collection;
import java.util.Collections;

final class IteratorOp extends AbstractOperator implements IteratorOperator {

	private final Iteration<Solution, OperatorException> mIter;

	private final int size;

	private final Collection<Integer> mVarIDs;

	private final boolean mCopy;

	IteratorOp(Iteration<Solution, OperatorException> theSolutions) {
		// Defaults are a size of 0, no variables, unsorted order, and solutions passed through
		// without copying.
		this(theSolutions, 0, Collections.<Integer>emptyList(), SortType.UNSORTED, false);
	}

	IteratorOp(Iteration<Solution, OperatorException> theSolutions, int theSize, Collection<Integer> theVarIDs, SortType theSortType, boolean theCopy) {
		super(null, theSortType);
		mIter = theSolutions;
		size = theSize;
		mVarIDs = theVarIDs;
		mCopy = theCopy;
	}

	@Override
	public void close() throws OperatorException {
		try {
			super.close();
		}
		finally {
			// This sits in finally so the wrapped iteration is still closed when the base close
			// throws.
			mIter.close();
		}
	}

	@Override
	public Collection<Integer> getVars() {
		return mVarIDs;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();
		if (!mIter.hasNext()) {
			return endOfData();
		}

		Solution aSoln = mIter.next();

		// Copying applies only when the full constructor asked for it with theCopy.
		return mCopy ? aSoln.copy() : aSoln;
	}

	@Override
	public int getSize() {
		return size;
	}
}
