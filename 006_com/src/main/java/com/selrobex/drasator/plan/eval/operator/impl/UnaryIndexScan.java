/*
 * Produces solutions from a scan of a unary index order, binding one variable (subject, predicate
 * or object, chosen by the order) and, when the context is an unbound variable, the context as
 * well. The constructor fixes the variable, the flags and the starting point, then builds the
 * iterator. computeNext and computeSkipTo both pass each index entry to updateSolution. It writes
 * into a single Solution created once, so every returned solution is the same mutable object and
 * must be copied by a caller that keeps it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Sets;

import java.util.Collection;

/**
 *  Scan over a unary index order, binding a single variable and, optionally, the context.
 *
 *
 */
final class UnaryIndexScan extends AbstractScanOperator {

    private final Variable mVariable;

    private final Variable mContext;

    private final long[] mNamedGraphs;

    private SkippingIterator<UnaryCount> mIter;

    private final IndexOrder mOrder;

    private Collection<Integer> mVars;

    private final boolean mEmptyScan;

    private final boolean mSetContext;

    /**
     * Reused for every result, so each call to computeNext or computeSkipTo overwrites the values
     * returned before.
     */
    private final Solution solution;

    UnaryIndexScan(final ExecutionContext theExecutionContext,
                          final IndexOrder theOrder,
                          final Variable theSubject,
                          final Variable thePredicate,
                          final Variable theObject,
                          final Variable theContext,
                          final long[] theNamedGraphs) throws OperatorException {

        // The sort type is derived by PlanUtil from the order, the three variables, the context
        // and the named graphs.
        super(theExecutionContext, SortType.by(PlanUtil.determineSortKey(theOrder, theSubject, thePredicate, theObject, theContext, theNamedGraphs)));
        this.solution = theExecutionContext.newSolution();
        switch (theOrder) {
            case S:
            case SC:
                mVariable = theSubject;
                break;
            case P:
            case PC:
                mVariable = thePredicate;
                break;
            case O:
            case OC:
                mVariable = theObject;
                break;
            default:
                // Only the six unary orders S, SC, P, PC, O and OC are accepted; any other order
                // fails at construction.
                throw new AssertionError("Invalid unary order: " + theOrder);
        }
        mOrder = theOrder;
        mContext = theContext;
        mNamedGraphs = theNamedGraphs;

        assert PlanUtil.isContextConsistentWithNamedGraphs(theContext, theNamedGraphs);

        // Bind the context only when it is a variable without a value.
        mSetContext = (mContext != null && !mContext.hasValue());

        // True when the variable's name is negative or the variable already has a value; initIter
        // then starts the scan at that variable's index instead of 0.
        mEmptyScan = (mVariable.getName() < 0 || mVariable.hasValue());

        initIter();
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Variable getSubject() {
        return mVariable;
    }

    @Override
    public Variable getPredicate() {
        return null;
    }

    @Override
    public Variable getObject() {
        return null;
    }

    @Override
    public Variable getContext() {
        return mContext;
    }

    @Override
    public long[] getNamedGraphs() {
        return mNamedGraphs;
    }

    @Override
    public IndexOrder getIndexOrder() {
        return mOrder;
    }

    @Override
    public String toString() {
        return "UnaryIndexScan(" + mVariable + (mContext == null ? "" : ", " + mContext) + ")";
    }

    @Override
    public Collection<Integer> getVars() {
        if (mVars == null) {
            // Built on first call and cached; it holds the names of the variable and the context
            // only when they are still unbound.
            mVars = Sets.newHashSetWithExpectedSize(2);

            if (mVariable != null && !mVariable.hasValue()) mVars.add(mVariable.getName());
            if (mContext != null && !mContext.hasValue()) mVars.add(mContext.getName());
        }

        return mVars;
    }

    private void initIter() throws OperatorException {
        long first = 0;
        if (mEmptyScan) {
            first = mVariable.getIndex();
        }

        // The named graphs are passed as the context filter; first is the scan's starting value, 0
        // unless mEmptyScan is set.
        mIter = IteratorBuilder.create(getReader(), mOrder).first(first).contexts(mNamedGraphs).iterator();
    }

    @Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();

		if (!mIter.hasNext()) {
            return endOfData();
		}

		return updateSolution(mIter.next());
	}

	private Solution updateSolution(final UnaryCount aPair) {
        // A bound variable keeps its value; only an unbound one is written from the entry's X
        // value.
        if (!mVariable.hasValue()) {
            solution.set(mVariable.getName(), aPair.getX());
        }

        if (mSetContext) {
            solution.set(mContext.getName(), aPair.getContext());
        }

        // Only set a multiplicity of 0 if the context and subject are the same variables and they aren't equal.
        if (mSetContext && mContext.getName() == mVariable.getName() && aPair.getX() != aPair.getContext()) {
            solution.setMultiplicity(0);
        }
        else {
            solution.setMultiplicity(aPair.getCount());
        }

        return solution;
    }

    @Override
    public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        // Takes the skip target from this scan's variable slot in the given solution and pairs it
        // with count 0 to form the search key; a null result from skipTo ends the scan.
        final long aSkipX = theSoln.get(mVariable.getName());
        final UnaryCount aSkipValue = UnaryCounts.create(aSkipX, 0);
        final UnaryCount aNext = mIter.skipTo(aSkipValue);
        return aNext == null ? endOfData() : updateSolution(aNext);
    }
}
