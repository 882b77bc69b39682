/*
 * Wraps another operator and forwards next and skipTo to it. It reports the start to the execution
 * monitor when constructed. It closes the wrapped operator, ends the monitor entry and closes the
 * execution context as soon as the input runs out or any call fails. A closed flag makes close run
 * its work once until performReset clears it.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.base.Throwables;

/**
 * <p>Operator wrapper that will automatically close the wrapped operator once it's been exhausted.  It will also publish
 * appropriate status events at the operator begins and when it ends execution.</p>
 */
public final class AutoCloseOperator extends AbstractUnaryOperator implements UnaryOperator {

    /**
     * Null when the wrapped operator has no execution context or the context has no monitor; every
     * use checks for null.
     */
    private final ExecutionMonitor mListener;

    private boolean mClosed = false;

    public AutoCloseOperator(final Operator theOp) {
        super(theOp.getExecutionContext(), theOp, theOp.getSortType());

        mListener = mExecutionContext == null ? null : mExecutionContext.getMonitor();

        if (mListener != null) {
            mListener.executionStarted(this);
        }
    }

    @Override
    public void cancel(final String theCause) {
        super.cancel(theCause);
    }

    @Override
    public void close() throws OperatorException {
        // Runs before the guard, so every close call records the release even when the rest is
        // skipped.
        Disposables.markReleased(this);
        if (mClosed) {
            return;
        }
        mClosed = true;

        try {
            if (mArg != null) {
                mArg.close();
            }
        }
        catch (Exception e) {
            // An OperatorException is rethrown unchanged; any other exception is wrapped in one.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
        finally {
            // In finally so the monitor event and context close still happen when closing the
            // wrapped operator throws.
            if (mListener != null) {
                mListener.executionEnded(this);
            }

            if (mExecutionContext != null) {
                mExecutionContext.close();
            }
        }
    }

    @Override
    public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        try {
            return getArg().skipTo(theSoln);
        }
        catch (Throwable theE) {
            close();
            Throwables.propagateIfInstanceOf(theE, OperatorException.class);
            throw theE;
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        try {
            if (getArg().hasNext()) {
                return getArg().next();
            }
        }
        catch (Throwable theE) {
            // A failure while closing is attached as suppressed so the original error stays the
            // one thrown.
            try {
                close();
            }
            catch (Exception e) {
                theE.addSuppressed(e);
            }
            Throwables.propagateIfInstanceOf(theE, OperatorException.class);
            throw theE;
        }

        // Exhaustion closes resources before reporting end of data, so callers need not close
        // explicitly.
        close();

        // check to make sure the next() call returned because there are no
        // more items to be produced, not because the query was cancelled.
        checkCanceled();

        return endOfData();
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        // Visitors see only the wrapped operator; the wrapper itself is never visited.
        getArg().accept(theVisitor);
    }

    @Override
    protected void performReset() throws OperatorException {
        try {
            // Cleared first so that after a reset a later exhaustion or failure runs the close
            // steps again.
            mClosed = false;
            super.performReset();
        } catch (Throwable theE) {
            close();
            Throwables.propagateIfInstanceOf(theE, OperatorException.class);
            throw theE;
        }
    }
}
