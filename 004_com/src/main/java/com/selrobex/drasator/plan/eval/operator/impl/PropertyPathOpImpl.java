/*
 * Turns the results of a reachable-node iterator into solutions binding the path's end variable,
 * and also its start and context when they are variables. Each result is written into the one
 * mutable solution built over getVars, so callers see the same object change on every call. skipTo
 * positions the iterator by the start value taken from the target solution.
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

	/**
	 * Reused for every result. It is created over getVars, so it has slots only for the variables
	 * this operator binds.
	 */
	private final Solution mMutableSolution;
	
	private final QueryTerm mStart;
	
	/**
	 * Variable id of the end; the end is always a variable, unlike start and context.
	 */
	private final int mEndVarName;
	
	/**
	 * May be null, meaning the path has no context term.
	 */
	private final QueryTerm mContext;

	PropertyPathOpImpl(ExecutionContext theExecContext, ReachableNodeIterator thePathIterator, SortType theSortType, QueryTerm theStart, int theEnd, QueryTerm theContext) {
		super(theExecContext, theSortType);
		mReachableNodeIterator = thePathIterator;
		mStart = theStart;
		mEndVarName = theEnd;
		mContext = theContext;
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
		}
		return endOfData();
	}
	
	@Override
	protected Solution computeSkipTo(final Solution theTarget) throws OperatorException {
		checkCanceled();
		// A constant start has no variable to skip on
		if (mStart.isConstant()) {
			return endOfData();
		}
		// The target's value for the start variable is passed to the iterator's skipTo.
		final long aStartTarget = theTarget.get(mStart.getName());
		final long aSkippedToEnd = mReachableNodeIterator.skipTo(aStartTarget);
		// A negative result means no end node was found, which ends the operator.
		if (aSkippedToEnd >= 0) {
			setSolutionAttributes(mReachableNodeIterator.getCurrentStart(), aSkippedToEnd, mReachableNodeIterator.getCurrentContext());
			return mMutableSolution;
		}
		else {
			return endOfData();
		}
	}
	
	/**
	 * A constant start and an absent or constant context are left untouched; the end is set in
	 * every case.
	 */
	private void setSolutionAttributes(final long theStartNode, final long theEndNode, final long theContext) {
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
		// Example: variable start 3, end 4 and a constant context give {3, 4}.
		final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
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
		// Every variable this operator mentions is also bound by it.
		return getVars();
	}

    protected void performReset() throws OperatorException {
        // Only the path iterator is rewound; the mutable solution is overwritten on the next call.
        mReachableNodeIterator.reset();
    }
}
