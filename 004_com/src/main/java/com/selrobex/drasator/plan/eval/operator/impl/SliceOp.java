/*
 * Applies offset and limit to multiplicity-weighted rows. mIndex counts child rows consumed and
 * mCount counts rows emitted, and a row that straddles either bound is returned with its
 * multiplicity trimmed. performReset zeroes both counters before the base reset.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SliceOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionModifier;

/**
 * <p>
 * Operator for generating a slice of the output of its child operator based on an offset/limit clause.
 * </p>
 * 
 */
final class SliceOp extends AbstractUnaryOperator implements SliceOperator, SolutionModifier {

	private final long mOffset;

	private final long mLimit;

	private long mCount = 0;

	private long mIndex = 0;

	SliceOp(final ExecutionContext theIndex, final Operator theArg, final long theOffset, final long theLimit) {
		super(theIndex, theArg, theArg.getSortType());
		mOffset = theOffset;
		mLimit = theLimit;
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Slice" + (hasLimit() == false && mOffset <= 0 ? " " : ("(" +
						(hasLimit() ? "limit=" + mLimit : "")
						+ (mOffset > 0 ? (hasLimit() ? ", " : "") + "offset=" + mOffset : "")
						+ ")"));
	}

	private boolean _hasNext() throws OperatorException {
		// Once mCount reaches the limit, no further child row is pulled.
		return ((hasLimit() && mCount < mLimit) || hasLimit() == false) && getArg().hasNext();
	}

	@Override
	protected Solution computeNext() throws OperatorException {

		while (_hasNext()) {
			final Solution aSoln = getArg().next();
			long aMultiplicity = aSoln.getMultiplicity();
			// Splits a row that straddles the offset: with offset 5, mIndex 3 and multiplicity 4,
			// 3+4-5 = 2 rows are kept, mIndex moves to 5 and then 7, and 2 is emitted. A row that
			// ends exactly at the offset is skipped whole.
			if (mOffset != 0 && mOffset > mIndex && mOffset < mIndex + aMultiplicity) {
				long aOldMult = aMultiplicity;
				aMultiplicity = (mIndex + aOldMult - mOffset);
				mIndex += aOldMult - aMultiplicity;
			}
			mIndex += aMultiplicity;

			if (mIndex <= mOffset) {
				continue;
			}

			// Trims the last row to fit: with limit 10, mCount 8 and multiplicity 5, 2 rows are
			// emitted.
			if (hasLimit() && mCount + aMultiplicity >= mLimit) {
				aMultiplicity = mLimit - mCount;
			}
			mCount += aMultiplicity;
			aSoln.setMultiplicity(aMultiplicity);
			return aSoln;
		}
		return endOfData();
	}

	@Override
	public boolean hasLimit() {
		// A limit of -1 means unlimited.
		return mLimit != -1;
	}

	@Override
	protected void performReset() throws OperatorException {
		mIndex = 0;
		mCount = 0;
		super.performReset();
	}

}
