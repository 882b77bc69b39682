/*
 * Turns a path lookup into a stream of solutions. A subclass's init builds the reachable-node
 * iterator lazily, on the first computeNext or computeSkipTo call. Each step then copies the
 * iterator's start, end and context node into one shared mutable solution. Since that same object
 * is returned on every call, a caller keeping a result must copy it before advancing. performReset
 * closes and drops the iterator so that the next call runs init again, and close releases it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortTypeUtils;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.query.paths.ContextAwareReachableNodeIterator;

import java.util.Collection;

abstract class AbstractSimplePathOp extends AbstractOperator implements Operator, BindsVariables {

	/**
	 * Null until init runs, and null again after performReset, which is how the next call knows to
	 * re-initialise.
	 */
	protected ContextAwareReachableNodeIterator<OperatorException> mReachableNodeIterator;

    /**
     * A negative value means the start node has no register: setSolutionAttributes then skips it
     * and computeSkipTo ends the stream.
     */
    protected int mStartAttrIndex;
    protected int mEndAttrIndex;
    protected final Solution mMutableSolution;
	protected final QueryTerm mPredicate;
	protected final IndexScan mPath;
	protected final int mContextAttrIndex;

	public AbstractSimplePathOp(ExecutionContext theContext, IndexScan theSimplePath) {
		super(theContext, SortTypeUtils.forPropertyPath(theSimplePath .getSubject(), theSimplePath .getObject(), theSimplePath.getSortType()));
		mPath = theSimplePath;
        mMutableSolution = theContext.newSolution();
		mPredicate = theSimplePath.getPredicate();

        // A context whose name is negative gets no register, and the -1 makes
        // setSolutionAttributes leave it unwritten.
        if ((theSimplePath.getContext() != null) && (theSimplePath.getContext().getName() >= 0)) {
            mContextAttrIndex = theSimplePath.getContext().getName();
        }
        else {
            mContextAttrIndex = -1;
        }
    }

    /**
     * Must assign mReachableNodeIterator, because both callers use it straight after init with no
     * null check.
     */
    protected abstract void init();

	@Override
    protected Solution computeNext() throws OperatorException {

        if (mReachableNodeIterator == null) {
			init();
		}

        if (mReachableNodeIterator.hasNext()) {
            long aStart = mReachableNodeIterator.getCurrentStart();
            long aEnd = mReachableNodeIterator.next();
            long aContext = mReachableNodeIterator.getCurrentContext();

            setSolutionAttributes(aStart, aEnd, aContext);

            return mMutableSolution;
        }
        else {
            return endOfData();
        }
	}

    @Override
    protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
        if (mReachableNodeIterator == null) {
            init();
        }

        // Without a start register the target offers no key to skip by, so the sequence is treated
        // as exhausted.
        if (mStartAttrIndex < 0) {
            return endOfData();
        }

        long aStartTarget = theTarget.get(mStartAttrIndex);
        long aSkippedToEnd = mReachableNodeIterator.skipTo(aStartTarget);

        // A negative result from skipTo means the iterator has no further pair.
        if (aSkippedToEnd >= 0) {
            setSolutionAttributes(mReachableNodeIterator.getCurrentStart(), aSkippedToEnd, mReachableNodeIterator.getCurrentContext());

            return mMutableSolution;
        }
        else {
            // no more possible solutions in this sequence.
            return endOfData();
        }
    }

	private void setSolutionAttributes(long theStartNode, long theEndNode, long theContext) {
		if (mStartAttrIndex >= 0) {
			mMutableSolution.set(mStartAttrIndex, theStartNode);
		}

		if (mContextAttrIndex >= 0) {
			mMutableSolution.set(mContextAttrIndex, theContext);
		}

		// The end register is written with no sign check, unlike the start and context registers.
		mMutableSolution.set(mEndAttrIndex, theEndNode);
	}

	@Override
    public void close() throws OperatorException {
		if (mReachableNodeIterator != null) {
			mReachableNodeIterator.close();
		}

        super.close();
	}

	@Override
    public Collection<Integer> getVars() {
		return mPath.getVars();
	}

	/**
	 * The old iterator is closed before being dropped, and the path is reset so that init can
	 * build a fresh scan.
	 */
	protected void performReset() throws OperatorException {
		if (mReachableNodeIterator != null) {
			mReachableNodeIterator.close();
		}
		mReachableNodeIterator = null;
		mPath.reset();
	}
}
