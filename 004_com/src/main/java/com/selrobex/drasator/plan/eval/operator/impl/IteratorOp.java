/*
 * Exposes a ready-made sequence of solutions as an operator, in one of two modes. The public
 * constructors wrap a caller-supplied closeable iterator, which is unsorted, has an unknown size
 * and cannot be reset. The package constructor snapshots a list into an array-backed skipping
 * iterator ordered by the operator's comparator. That mode supports skipTo, reset and a real size,
 * and can copy each solution before returning it. Closing the operator closes the underlying
 * iterator first and then the base operator.
 */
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

public class IteratorOp extends AbstractOperator implements IteratorOperator {

    private CloseableIterator<Solution> mIter;

    private final Set<Integer> mVarIDs;

    private final boolean mCopy;

    private List<? extends Solution> mList;

    /**
     * The one-argument form runs with no execution context.
     */
    public IteratorOp(CloseableIterator<Solution> theSolutions, Set<Integer> theVars) {
        this(null, theSolutions, theVars);
    }

    @MustBeClosed
    public IteratorOp(ExecutionContext theCxt, CloseableIterator<Solution> theSolutions, Set<Integer> theVars) {
        super(theCxt, SortType.UNSORTED);

        mList = null;
        mIter = theSolutions;
        mCopy = false;
        mVarIDs = theVars;
    }

    IteratorOp(ExecutionContext theCxt,
               List<? extends Solution> theSolutions,
               Set<Integer> theVarIDs,
               SortType theSortType,
               boolean theCopy) {
        super(theCxt, theSortType);

        mList = theSolutions;
        // The list is copied to an array here, so later changes to the list do not change what is
        // iterated. comparator() is called after super has been given the sort type.
        mIter = SkippingIterators.forArray(theSolutions.toArray(new Solution[mList.size()]), comparator());
        mVarIDs = theVarIDs;
        mCopy = theCopy;
    }

    @Override
    public final void close() throws OperatorException {
        // The iterator is closed before the base operator, so the wrapped source is released even
        // if super.close() fails.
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

      Solution aSoln = mIter.next();

      // With mCopy set, each returned solution is a copy, so downstream changes do not touch the
      // stored solutions.
      return mCopy ? aSoln.copy() : aSoln;
    }

    @Override
    protected Solution computeSkipTo(final Solution theTarget) throws OperatorException {
        // TODO this might blow up if the sort type isn't purely based on the first variable
        Solution aSoln = (Solution) ((SkippingIterator) (Object) mIter).skipTo(theTarget);

        return aSoln == null ? endOfData() : (mCopy ? aSoln.copy() : aSoln);
    }

    @Override
    public int getSize() {
        // A size of -1 marks an iterator-backed operator whose length is unknown.
        return mList == null ? -1 : mList.size();
    }

    @Override
    protected void performReset() throws OperatorException {
        // Only the list-backed mode holds a skipping iterator that can restart. A caller-supplied
        // iterator is consumed once, so reset is refused.
        if (mList == null) {
            throw new UnsupportedOperationException("This operator does not support reset");
        }

        ((SkippingIterator) (Object) mIter).reset();
    }
}
