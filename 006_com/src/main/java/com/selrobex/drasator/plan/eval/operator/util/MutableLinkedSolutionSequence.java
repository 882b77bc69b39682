/*
 * Append-only sequence of solutions, kept as a singly linked list threaded through the solutions'
 * own next pointers. Head and tail references make each add take constant time. Removal is not
 * supported, and iteration starts from the current head.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

public final class MutableLinkedSolutionSequence implements MutableSolutionSequence {

    private Solution mHead;
    private Solution mTail = null;
    private long mSize;

    public MutableLinkedSolutionSequence() {
        mHead = null;
        mSize = 0;
    }

    @Override
    public boolean add(final Solution theSoln) {
        // Every call counts, since nothing checks for duplicates.
        mSize++;

        if (mTail == null) {
            mTail = theSoln;
            mHead = theSoln;
            // Clearing next makes the new tail end the chain, so walks from the head stop here.
            theSoln.setNext(null);
        }
        else {
            mTail.setNext(theSoln);
            mTail = theSoln;
            theSoln.setNext(null);
        }
        return true;
    }

    @Override
    public boolean remove(final Solution theSoln) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(final Solution theSolution) {
        // Linear walk from the head using equals; the cost grows with the number of solutions.
        Solution curr = mHead;
        while (curr != null) {
            if (curr.equals(theSolution)) {
                return true;
            }
            curr = curr.getNext();
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return mSize == 0;
    }

    @Override
    public void close() {

    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public Iteration<Solution, OperatorException> iteration() {
        return new LinkedSolutionIteration(mHead);
    }
}
