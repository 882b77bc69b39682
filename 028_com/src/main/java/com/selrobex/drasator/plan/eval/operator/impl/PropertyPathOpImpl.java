/*
 * Turns the pairs from a reachable-node iterator into solutions. Each step binds the end variable
 * to the reached node, and binds the start and context to the iterator's current start and context
 * when those terms are variables. One mutable solution over getVars() is filled in place and
 * returned every time, so a returned solution changes on the next call. Skipping, resetting and
 * closing all go to the reachable-node iterator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.query.paths.ReachableNodeIterator;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

final class PropertyPathOpImpl extends AbstractOperator implements PropertyPathOperator, BindsVariables {

    private final ReachableNodeIterator mReachableNodeIterator;
    private final Solution mMutableSolution;
    private final QueryTerm mStart;
    private final int mEndVarName;
    /**
     * Graph term; when null, no context variable is bound.
     */
    private final QueryTerm mContext;

    PropertyPathOpImpl(ExecutionContext theExecContext,
                       ReachableNodeIterator thePathIterator,
                       SortType theSortType,
                       QueryTerm theStart,
                       int theEnd,
                       QueryTerm theContext) {
        super(theExecContext, theSortType);
        mReachableNodeIterator = thePathIterator;
        mStart = theStart;
        mEndVarName = theEnd;
        mContext = theContext;
        // Created after the fields getVars() reads are set, so the solution covers exactly the
        // start, end and context variables.
        mMutableSolution = theExecContext.getSolutionFactory().variables(getVars()).newSolution();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public QueryTerm getStart() {
        return mStart;
    }

    @Override
    public QueryTerm getEnd() {
        return Expressions.variable(mEndVarName);
    }

    @Override
    public QueryTerm getContext() {
        return mContext;
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();
        if (mReachableNodeIterator.hasNext()) {
            long aStart = mReachableNodeIterator.getCurrentStart();
            long aEnd = mReachableNodeIterator.next();
            long aContext = mReachableNodeIterator.getCurrentContext();

            setSolutionAttributes(aStart, aEnd, aContext);

            return mMutableSolution;
        } else {
            return endOfData();
        }
    }

    @Override
    protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
        checkCanceled();
        // A constant start offers no variable to skip on, so skipping ends the iteration.
        if (mStart.isConstant()) {
            return endOfData();
        }
        else {
            // The target's value for the start variable is the position passed to the path
            // iterator.
            long aStartTarget = theTarget.get(mStart.getName());

            long aSkippedToEnd = mReachableNodeIterator.skipTo(aStartTarget);
            // A negative result from skipTo means no reachable pair was found, which ends the
            // iteration.
            if (aSkippedToEnd >= 0) {
                setSolutionAttributes(mReachableNodeIterator.getCurrentStart(),
                                      aSkippedToEnd,
                                      mReachableNodeIterator.getCurrentContext());
                return mMutableSolution;
            }
            else {
                return endOfData();
            }
        }
    }

    private void setSolutionAttributes(long theStartNode, long theEndNode, long theContext) {
        // Constant start and context terms are never written into the solution; only variables
        // are.
        if (mStart.isVariable()) {
            mMutableSolution.set(mStart.getName(), theStartNode);
        }

        if (mContext != null && mContext.isVariable()) {
            mMutableSolution.set(mContext.getName(), theContext);
        }

        mMutableSolution.set(mEndVarName, theEndNode);
    }

    @Override
    public void close() throws OperatorException {
        mReachableNodeIterator.close();
        super.close();
    }

    @Override
    public Set<Integer> getVars() {
        // The start and context appear only when they are variables, while the end variable is
        // always present.
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        if (mStart.isVariable()) {
            aBuilder.add(mStart.getName());
        }
        aBuilder.add(mEndVarName);
        if (mContext != null && mContext.isVariable()) {
            aBuilder.add(mContext.getName());
        }
        return aBuilder.build();
    }

    @Override
    public Set<Integer> getBoundVars() {
        // Every variable this operator knows is bound by each solution it returns.
        return getVars();
    }

    @Override
    protected void performReset() throws OperatorException {
        // Only the path iterator is rewound; the mutable solution is simply overwritten by later
        // steps.
        mReachableNodeIterator.reset();
    }
}
