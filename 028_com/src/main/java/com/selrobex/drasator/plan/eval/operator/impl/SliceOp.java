package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SliceOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionModifier;

/**
 * A simple operator used to apply OFFSET and LIMIT arguments to an another operator
 */
final class SliceOp extends AbstractUnaryOperator implements SliceOperator, SolutionModifier {

    private final long mOffset;

    /**
     * A limit of -1 means no limit, as hasLimit shows.
     */
    private final long mLimit;

    private long mCount = 0;

    private long mIndex = 0;

    /**
     * Constructs a new SliceOp
     *
     * @param theIndex the execution context to work against
     * @param theArg   the argument to this operator
     * @param theOffset the OFFSET to apply
     * @param theLimit the LIMIT to apply
     */
    SliceOp(final ExecutionContext theIndex, final Operator theArg, final long theOffset, final long theLimit) {
        super(theIndex, theArg, theArg.getSortType());

        mOffset = theOffset;
        mLimit = theLimit;
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        return new SliceOp(mExecutionContext, theArg, mOffset, mLimit);
    }

    @Override
    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Slice" + ((hasLimit() || mOffset > 0)
                          ? "(" + 
                                  (hasLimit() ? "limit=" + mLimit : "") + 
                                  (mOffset > 0 ? (hasLimit() ? ", " : "") + "offset=" + mOffset : "") +
                            ")"
                          : " ");
    }

    private boolean _hasNext() throws OperatorException {
        // offset and limit change hasNext to no longer delegate
        return (hasLimit() && mCount < mLimit || !hasLimit()) && getArg().hasNext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        while (_hasNext()) {
            final Solution aSoln = getArg().next();
            long aMultiplicity = aSoln.getMultiplicity();
            // A solution that straddles the offset keeps only its part past the offset. With
            // mIndex 3, offset 5 and multiplicity 4, 2 remain and mIndex ends at 7.
            if (mOffset != 0 && mOffset > mIndex && mOffset < mIndex + aMultiplicity) {
                // keep only the part of the solution past the offset
                final long aOldMult = aMultiplicity;
                aMultiplicity = mIndex + aOldMult - mOffset;
                mIndex += aOldMult - aMultiplicity;
            }

            mIndex += aMultiplicity;

            // if we haven't hit the offset, let's skip this one
            if (mIndex <= mOffset) {
                continue;
            }

            // The solution that reaches the limit is trimmed. With limit 10, count 8 and
            // multiplicity 5, it keeps 2.
            if (hasLimit() && mCount + aMultiplicity >= mLimit) {
                aMultiplicity = mLimit - mCount;
            }

            mCount += aMultiplicity;

            // Changes the multiplicity on the solution object received from the argument.
            aSoln.setMultiplicity(aMultiplicity);

            return aSoln;
        }

        return endOfData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasLimit() {
        return mLimit != -1;
    }

    @Override
    protected void performReset() throws OperatorException {
        // Counters restart so that offset and limit apply again after a reset.
        mIndex = 0;
        mCount = 0;
        super.performReset();
    }
}
