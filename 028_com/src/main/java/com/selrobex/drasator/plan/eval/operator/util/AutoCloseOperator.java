package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.base.Throwables;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Provides automatic closing of an operator tree in the event of an exception.
 *
 */
public final class AutoCloseOperator extends AbstractUnaryOperator implements UnaryOperator {

    /**
     * The close status of this operator
     */
    private boolean mClosed = false;

    /**
     * Whether this AutoClose operator was marked for query root.
     */
    private final boolean mQueryRoot;

    /**
     * Create a new AutoCloseOperator which will be closed whenever the root operator of the query has been exhausted, or when an exception is thrown
     * by one of the operator's in the query tree.
     * 
     * @param theOp the operator representing the root of the query tree.
     */
    private AutoCloseOperator(final Operator theOp) {
        // This constructor marks the operator as a query root, so it also closes the execution
        // context.
        this(theOp, true);
    }

    private AutoCloseOperator(final Operator theOp, final boolean theQueryRoot) {
        super(theOp.getExecutionContext(), theOp, theOp.getSortType());
        mQueryRoot = theQueryRoot;
    }

    /**
     * @param theRoot the query root
     * @return the AutoClose Operator
     */
    public static AutoCloseOperator forQueryRoot(final Operator theRoot) {
        return new AutoCloseOperator(theRoot, true);
    }

    /**
     * @param theOperator an auxiliary operator
     * @return the AutoClose Operator
     */
    public static AutoCloseOperator forAuxOperator(final Operator theOperator) {
        return new AutoCloseOperator(theOperator, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractUnaryOperator copyForArgument(final Operator theArg) {
        return new AutoCloseOperator(theArg, mQueryRoot);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws OperatorException {
        // The release is recorded on every call, before the closed check.
        Disposables.markReleased(this);
        if (mClosed) {
            return;
        }

        // The flag is set before the child is closed, so a close that re-enters through the tree
        // returns early.
        mClosed = true;

        try {
            if (mArg != null) {
                mArg.close();
            }
        }
        catch (Exception e) {
            // OperatorExceptions are rethrown unchanged, and any other failure is wrapped.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
        finally {
            // Only a query root closes the execution context, and it does so even if closing the
            // child failed.
            if (mQueryRoot) {
                if (mExecutionContext != null) {
                    mExecutionContext.close();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {

        try {
            return getArg().skipTo(theSoln);
        }
        catch (Throwable theE) {
            // The error is reported to the monitor and marked logged. Any failure while closing is
            // attached as suppressed, so the original error is what propagates.
            OperatorException err = handle(theE);
            closeAndSuppress(err);
            throw err;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        try {
            if (getArg().hasNext()) {
                return getArg().next();
            }
        }
        catch (Throwable theE) {
            OperatorException err = handle(theE);
            closeAndSuppress(err);
            throw err;
        }

        // The tree is closed as soon as the argument is exhausted, before end of data is
        // signalled.
        this.close();

        return endOfData();
    }

    private OperatorException handle(Throwable t) {
    	
        if (getExecutionContext() != null && getExecutionContext().getMonitor() != null) {
            getExecutionContext().getMonitor().exceptionTriggered(t);
        }

        if (t instanceof OperatorException) {
            ((OperatorException) t).setLogged();
            return ((OperatorException) t);
        }
        else {
            // Non-operator failures are wrapped with their root-cause message.
            return OperatorException.forLoggedError("Uncaught error during query evaluation: "+ ExceptionUtils.getRootCauseMessage(t), t);
        }
    }

    private void closeAndSuppress(Throwable err) {
        try {
            this.close();
        }
        catch (Throwable e) {
            err.addSuppressed(e);
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        // The visitor goes straight to the argument, so this wrapper stays invisible to visitors.
        getArg().accept(theVisitor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performReset() throws OperatorException {
        try {
            // Clearing the flag lets a reset operator be closed again after reuse.
            mClosed = false;
            super.performReset();
        }
        catch (Throwable theE) {
            OperatorException err = handle(theE);
            closeAndSuppress(err);
            throw err;
        }
    }

    /**
     * 
     * @return whether this operator is closed or not
     */
    public boolean isClosed() {
        return mClosed;
    }
}
