package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.IteratorOperator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.List;
import java.util.Set;

/**
 * This operator is responsible for serving up a set of pre-computed {@link Solution}s.
 */
public class IteratorOp extends AbstractOperator implements IteratorOperator {
    /**
     * The list the operator is based off of, if it exists
     */
    private List<? extends Solution> mList;

    /**
     * The current position of the iterator
     */
    private CloseableIterator<Solution> mIter;

    /**
     * The bound vars from this operator
     */
    private final Set<Integer> mVarIDs;

    /**
     * Flag indicating that each {@link Solution} should be copied before returning it.
     */
    private final boolean mCopy;

    /**
     * Creates a new {@link IteratorOp}
     *
     * @param theCxt       the eval context
     * @param theSolutions the backing iterator of solutions
     * @param theVars      the bound variables
     */
    @MustBeClosed
    public IteratorOp(final ExecutionContext theCxt, final CloseableIterator<Solution> theSolutions, final Set<Integer> theVars) {
        // An iterator-backed operator has no list, so getSize reports -1 and reset is unsupported;
        // it is always unsorted and never copies solutions.
        super(theCxt, SortType.UNSORTED);

        mList = null;
        mIter = theSolutions;
        mCopy = false;
        mVarIDs = theVars;
    }

    /**
     * Creates a new {@link IteratorOp}
     * 
     * @param theCxt the eval context
     * @param theSolutions the backing list of solutions
     * @param theVarIDs The bound variables
     * @param theSortType The sort value of the solutions, if any.
     * @param theCopy whether each solution is copied before it is returned
     */
    IteratorOp(final ExecutionContext theCxt, final List<? extends Solution> theSolutions, final Set<Integer> theVarIDs, SortType theSortType, boolean theCopy) {
        super(theCxt, theSortType);

        mList = theSolutions;
        // The list is copied into an array and wrapped in a skipping iterator using this
        // operator's comparator, which is what makes skipTo and reset work for list-backed
        // instances.
        mIter = SkippingIterators.forArray(theSolutions.toArray(new Solution[mList.size()]), comparator());
        mVarIDs = theVarIDs;
        mCopy = theCopy;
    }

    @Override
    public final void close() throws OperatorException {
        // The source iterator is closed before the base operator.
        mIter.close();

        super.close();
    }

    @Override
    public Set<Integer> getVars() {
        return mVarIDs;
    }

    @Override
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();

        if (!mIter.hasNext()) {
            return endOfData();
        }

        final Solution aSoln = mIter.next();

        // With mCopy set, callers receive the result of copy() rather than the list element
        // itself.
        return mCopy ? aSoln.copy() : aSoln;
    }

    @Override
    protected Solution computeSkipTo(Solution target) throws OperatorException {
        // This cast holds for list-backed instances; an iterator passed to the public constructor
        // must also be a SkippingIterator, or skipTo throws ClassCastException.
        final Solution aSoln = ((SkippingIterator<Solution>) mIter).skipTo(target);

        if (aSoln == null) {
            return endOfData();
        }

        return aSoln;
    }

    @Override
    public int getSize() {
        // -1 stands for an unknown size when backed by a plain iterator.
        return mList == null ? -1 : mList.size();
    }

    protected void performReset() throws OperatorException {
        if (mList == null) {
            // we are backed by an iterator and not a list
            throw new UnsupportedOperationException("This operator does not support reset");
        }

        ((SkippingIterator<Solution>) mIter).reset();
    }
}
