package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.service.ServiceOperator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Implementation of a {@link ServiceOperator}.
 */
final class ServiceOperatorImpl extends AbstractUnaryOperator implements ServiceOperator {

    /**
     * The service query is evaluated against the argument's solutions to produce this operator's
     * results.
     */
    private final ServiceQuery mQuery;

    /**
     * Results of the service query. Created on the first computeNext call. Set back to null when a
     * reset cannot reuse it.
     */
    private SolutionIterator<?> mIter;

    private PlanVarInfo mVarInfo;

    private final boolean mIsSilent;

    /**
     * Constructs a new ServiceOperatorImpl
     *  @param theIndex the execution context
     * @param theArg   the argument to this operator
     * @param theVarInfo the variable info of the plan
     * @param theQuery the Service Query to evaluate
     * @param isSilent whether the service query is evaluated silently
     */
    ServiceOperatorImpl(ExecutionContext theIndex, Operator theArg, PlanVarInfo theVarInfo, ServiceQuery theQuery, boolean isSilent) {
        super(theIndex, theArg);

        mQuery = theQuery;
        mIsSilent = isSilent;
        mVarInfo = theVarInfo;
    }

    /**
     * Constructs a new ServiceOperatorImpl over a singleton argument
     *  @param theContext   the context
     * @param theVarInfo   the variable info of the plan
     * @param theQuery     the Service Query to evaluate
     * @param theIsSilent  whether the service query is evaluated silently
     */
    ServiceOperatorImpl(ExecutionContext theContext, PlanVarInfo theVarInfo, ServiceQuery theQuery, boolean theIsSilent) {
        // The argument is a singleton holding a new solution from the context's factory.
        // computeNext swaps a SingletonOp argument for null before evaluating, so in that case the
        // query runs without input bindings.
        this(theContext, new SingletonOp(theContext, theContext.getSolutionFactory().newSolution()), theVarInfo, theQuery, theIsSilent);
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        return new ServiceOperatorImpl(mExecutionContext, theArg, mVarInfo, mQuery, mIsSilent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws OperatorException {
        try {
            // mIter is still null if no solution was ever requested. super.close runs in finally,
            // so the argument is closed even when closing the results throws.
            if (mIter != null) {
                mIter.close();
            }
        }
        finally {
            super.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        try {
            // The query is evaluated only once, on the first request. Later calls just drain
            // mIter.
            if (mIter == null) {
                // don't let the child argument be closed when we hit the end of data
                // rather, we close the results of the service query at the end of data
                Operator arg = ServiceOperator.nonClosingDelegate(mArg instanceof SingletonOp
                                                 ? null
                                                 : ServiceOperator.nonClosingDelegate(mArg));

                if (mIsSilent) {
                    mIter = mQuery.evaluateSilent(mExecutionContext, arg, mVarInfo);
                }
                else {
                    mIter = mQuery.evaluate(mExecutionContext, arg, mVarInfo);
                }
            }

            // Checked on every call, so a cancel also stops a query whose results have already
            // started arriving.
            checkCanceled();

            if (mIter.hasNext()) {
                return (Solution) mIter.next();
            }

            return endOfData();
        }
        catch (Exception e) {
            // Existing OperatorExceptions are rethrown as they are. Anything else is wrapped, so
            // callers only ever see OperatorException.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getVars() {
        // Includes the argument's variables when there is an argument. The union is a view over
        // both sets.
        return getArg() == null ? mQuery.getAllVars() : Sets.union(mQuery.getAllVars(), getArg().getVars());
    }

    @Override
    public Set<Integer> getBoundVars() {
        // Only the service query binds variables. Variables that come only from the argument are
        // not counted as bound here.
        return mQuery.getAllVars();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceQuery getServiceQuery() {
        return mQuery;
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();

        // A resettable result is rewound in place. Otherwise it is closed and dropped, so the next
        // computeNext evaluates the query again.
        if (mIter instanceof ResetableSolutionIterator) {
            ((ResetableSolutionIterator) mIter).reset();
        }
        else if (mIter != null) {
            mIter.close();
            mIter = null;
        }
    }

    @Override
    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }
}
