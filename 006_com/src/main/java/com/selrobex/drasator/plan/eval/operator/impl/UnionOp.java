/*
 * Merges the solutions of two child operators. With a negative sort key it drains the left child
 * fully, then the right. Otherwise it buffers one head per side and emits the smaller by the
 * sort-key comparator, so two inputs sorted on that key give a sorted merge with duplicates kept.
 * skipTo refetches only heads that lie before the target, then picks the smaller head the same
 * way.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnionOperator;

import java.util.Comparator;

final class UnionOp extends AbstractBinaryOperator implements UnionOperator {

	/**
	 * Buffered next solution from each side. Null means either that pickSmall has handed it out or
	 * that the child has nothing left.
	 */
	private Solution mLeftHead = null;
	private Solution mRightHead = null;

	private final SolutionComparator mComparator;

	UnionOp(ExecutionContext theIndex, Operator theLeft, Operator theRight, SortType theSortType) {
		super(theIndex, theLeft, theRight, theSortType);
		mComparator = new SolutionComparator(getSortType().getSingleSortKey());
	}

	@Override
	public String toString() {
		return "Union (sort key=" + getSortType().getSingleSortKey() + ")";
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Solution computeSkipTo(Solution theSoln) throws OperatorException {
		Comparator<Solution> aComparator = comparator();

		// A head already at or past the target is kept, and only an absent head or one below the
		// target is refetched with skipTo. For example, with left head 7 and target 5, compare(5,
		// 7) < 0, so 7 stays.
		mLeftHead = (mLeftHead == null || aComparator.compare(theSoln, mLeftHead) > 0) ? getLeftArg().skipTo(theSoln) : mLeftHead;
		mRightHead = (mRightHead == null || aComparator.compare(theSoln, mRightHead) > 0) ? getRightArg().skipTo(theSoln) : mRightHead;

		return pickSmall();
	}

	@Override
	protected Solution computeNext() throws OperatorException {

		Operator aLeft = getLeftArg();
		Operator aRight = getRightArg();

		Solution aResult = null;

		if (getSortType().getSingleSortKey() < 0) {
			if (aLeft.hasNext()) {
				aResult = aLeft.next();
			}
			else if (aRight.hasNext()) {
				aResult = aRight.next();
			}
			else {
				aResult = endOfData();
			}
		}
		else {
			// Only an empty slot is refilled, so the head that lost the last comparison is
			// compared again instead of being dropped.
			mLeftHead = (mLeftHead == null && aLeft.hasNext()) ? aLeft.next() : mLeftHead;
			mRightHead = (mRightHead == null && aRight.hasNext()) ? aRight.next() : mRightHead;

			aResult = pickSmall();
		}

		return aResult;
	}

	private Solution pickSmall() {
		final Solution aSoln;
		if (mLeftHead == null) {
			if (mRightHead == null) {
				aSoln = endOfData();
			}
			else {
				aSoln = mRightHead;
				mRightHead = null;
			}
		}
		else {
			// Ties go to the left: with equal keys the left head is emitted now and the right head
			// on the next call.
			if (mRightHead == null || mComparator.compare(mLeftHead, mRightHead) <= 0) {
				aSoln = mLeftHead;
				mLeftHead = null;
			}
			else {
				aSoln = mRightHead;
				mRightHead = null;
			}
		}
		return aSoln;
	}
}
