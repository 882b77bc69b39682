/*
 * Wraps an operator so that it closes itself, its argument and the execution context as soon as
 * the argument runs out, reporting start and end to an optional execution monitor. Solutions and
 * skips pass straight through to the argument.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.base.Throwables;

public final class AutoCloseOperator extends AbstractUnaryOperator implements UnaryOperator {

    private final ExecutionMonitor mListener;

    private boolean mClosed = false;

    public AutoCloseOperator(final Operator theOp, final ExecutionMonitor theListener, final ExecutionContext theContext) {
        super(theContext, theOp, theOp.getSortType());

        mListener = theListener;
        // The monitor hears of the start during construction, before any solution is read.
        if (mListener != null) {
            mListener.executionStarted(this);
        }

    }

    @Override
    public void close() throws OperatorException {
        // close runs both from computeNext at end of data and from callers, so the flag turns
        // later calls into no-ops.
        if (mClosed) {
            return;
        }
        mClosed = true;

        CloseableCloser aCloser = CloseableCloser.create();

        aCloser.register(getArg());
        aCloser.register(mExecutionContext);
        try {
            aCloser.close();
        }
        catch (Exception e) {
            // OperatorExceptions are rethrown unchanged; any other failure is wrapped in one.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);

            throw new OperatorException(e);
        }
        finally {
            // Runs even if closing the argument or context fails, so the end is still reported.
            super.close();

            if (mListener != null) {
                mListener.executionEnded(this);
            }
        }
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        return getArg().skipTo(theSoln);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (getArg().hasNext()) {
            return getArg().next();
        }

        close();
        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        // Visitors see the wrapped operator, not this wrapper.
        getArg().accept(theVisitor);
    }
}
