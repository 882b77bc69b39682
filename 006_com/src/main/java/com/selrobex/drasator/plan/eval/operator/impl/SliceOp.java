package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SliceOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionModifier;

/**
 * The main implementation of a {@link SliceOperator} operator which represents a <code>LIMIT</code> and/or <code>OFFSET</code> query
 *
 */
final class SliceOp extends AbstractUnaryOperator implements SliceOperator,
                                                             SolutionModifier{

    private final long mOffset;
    private final long mLimit;

    /** counts the number of results returned, and ensures that no more than mLimit results are returned */
    private long mCount = 0;
    /** the current result index, used at first to cut-off results prior to mOffset */
    private long mIndex = 0;

    SliceOp(final ExecutionContext theIndex, final Operator theArg, final long theOffset, final long theLimit){
        super(theIndex, theArg);
        mOffset = theOffset;
        mLimit = theLimit;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "Slice" + (!hasLimit() && mOffset <= 0 ? " " : "(" +
                (hasLimit() ? "limit=" + mLimit : "") +
                (mOffset > 0 ? (hasLimit()? ", " : "") + "offset=" + mOffset : "") + ")");
    }

    private boolean _hasNext() throws OperatorException {
        return ((hasLimit() && mCount < mLimit) || !hasLimit()) && getArg().hasNext();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        while (_hasNext()) {
            final Solution aSoln = getArg().next();
            long aMultiplicity = aSoln.getMultiplicity();
            
            if ( mOffset != 0 && (mOffset > mIndex) && (mOffset < mIndex+aMultiplicity) ) {
                // The offset is in the region of this solution.
                // We need to  reduce the multiplicity to ensure that the
                // multiplicity of solutions removed is takes into account 
                // non-returned results before the offset
                long aOldMult = aMultiplicity;
                aMultiplicity = aOldMult-(mOffset-mIndex);
                mIndex += aOldMult-aMultiplicity;
            }
            
            mIndex += aMultiplicity;
            
            if (mIndex <= mOffset ) {
                continue;
            }

            if (hasLimit() && mCount+aMultiplicity >= mLimit) {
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
        return mLimit != -1;
    }

}
