/*
 * Runs a service query and streams its solutions as an operator. The query is evaluated on the
 * first computeNext, with the silent variant when flagged, and is given the argument operator and
 * the variable info. The resulting iterator is then drained one solution per call. Reset rewinds
 * that iterator if it supports it; otherwise it closes the iterator so the query is evaluated
 * anew.
 */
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

final class ServiceOperatorImpl extends AbstractUnaryOperator implements ServiceOperator {

    private final ServiceQuery mQuery;

    /**
     * Null until the first computeNext, and again after a reset that closes it.
     */
    private SolutionIterator<?> mIter;


    private PlanVarInfo mVarInfo;

    private final boolean mIsSilent;

    ServiceOperatorImpl(ExecutionContext theIndex, Operator theArg, PlanVarInfo theVarInfo, ServiceQuery theQuery, boolean isSilent) {
        super(theIndex, theArg);
        mQuery = theQuery; 
        mIsSilent = isSilent;
        this.mVarInfo = theVarInfo;
    }

    @Override
    public void close() throws OperatorException {
        // The finally block still closes the parent when closing the iterator throws.
        try {
            if (mIter != null) {
                mIter.close();
            }
        } finally {
            super.close();
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        try {
            if (mIter == null) {
                if (this.mIsSilent) {
                    mIter = mQuery.evaluateSilent(mExecutionContext, mArg, this.mVarInfo);
                }
                else{
                    mIter = mQuery.evaluate(mExecutionContext, mArg, this.mVarInfo);
                }
            }
    
            // Checked after the query is set up, so a canceled query stops before any result is
            // read.
            checkCanceled();
    
            if (mIter.hasNext()) {
                return mIter.next();
            }
            else {
                return endOfData();
            }
        } catch (Exception e) {
            // An OperatorException passes through unchanged; any other exception is wrapped in
            // one.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }

    @Override
    public Set<Integer> getVars() {
        // With an argument, its variables are added to the query's; getBoundVars reports the
        // query's variables alone.
        return getArg() == null ? mQuery.getAllVars() : Sets.union(mQuery.getAllVars(), getArg().getVars());
    }

    @Override
    public Set<Integer> getBoundVars() {
        return mQuery.getAllVars();
    }

    @Override
    public ServiceQuery getServiceQuery() {
        return mQuery;
    }
    
    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        if(mIter instanceof ResetableSolutionIterator){
            ((ResetableSolutionIterator)mIter).reset();
        }
        else if(mIter != null) {
            mIter.close();
            mIter = null;
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

}
