/*
 * Describes resources found in the argument's solutions. For each argument solution with positive
 * multiplicity, its non-zero slots are resolved to values, and each Resource is handed to the
 * DescribeStrategy over the active graphs. Every statement returned becomes one output solution
 * with subject, predicate, object and optional context slots set to ids. mIter holds the current
 * statements and mCurrSolution with mIndex marks the resume point, so each computeNext continues
 * where the last stopped.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DescribeOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

final class DescribeOperatorImpl extends AbstractUnaryOperator implements DescribeOperator {

	/**
	 * Starts empty so the first call goes straight to pulling argument solutions.
	 */
	private Iterator<Statement> mIter = Iterators.emptyIterator();

	/**
	 * Created lazily as a cleared copy of the first argument solution so it has the same size; it
	 * is reused for every output.
	 */
	private Solution mSolution;
	private Solution mCurrSolution;
	private int mIndex;

	private final DescribeStrategy mStrategy;
	private final int mSubject;
	private final int mPredicate;
	private final int mObject;
	private final int mContext;

	private final long[] mActiveGraph;

	protected DescribeOperatorImpl(ExecutionContext theIndex, Operator theArg, DescribeStrategy theStrategy, long[] theActiveGraph, int theSubj, int thePred, int theObj, int theContext) {
		super(theIndex, theArg);
		mStrategy = theStrategy;
		mSubject = theSubj;
		mPredicate = thePred;
		mObject = theObj;
		mContext = theContext;
		mActiveGraph = theActiveGraph;
	}

	@Override
	protected Solution computeNext() throws OperatorException {

		// Keeps going while statements remain, slots remain in the current solution, or the
		// argument has more solutions.
		while (mIter.hasNext() || (mCurrSolution != null && mIndex < mCurrSolution.size()) || mArg.hasNext()) {
			if (mIter.hasNext()) {
				return setSolution(mIter.next());
			}

			// more resources left to describe in the current solution
			if (mCurrSolution != null && mIndex < mCurrSolution.size() && currHasNext()) {
				continue;
			}

			checkCanceled();
			while (mArg.hasNext()) {
				Solution aSoln = mArg.next();
				if (mSolution == null) {
					mSolution = aSoln.copy();
					mSolution.clear();
				}
				// Solutions with zero or negative multiplicity are skipped without being scanned.
				if (aSoln.getMultiplicity() <= 0) {
					continue;
				}
				mCurrSolution = aSoln;
				mIndex = 0;
				// Stops pulling argument solutions once one slot yields a resource; otherwise the
				// next solution is tried.
				if (currHasNext()) {
					break;
				}
			}
		}

		return endOfData();
	}

	private boolean currHasNext() throws OperatorException {
		for (int i = mIndex; i < mCurrSolution.size(); i++) {
			long aId = mCurrSolution.get(i);
			// A zero id marks an empty slot and is skipped.
			if (aId == 0) continue;
			
			// mIndex moves past this slot before the lookup, so a non-Resource value is skipped
			// and the next search resumes after it.
			mIndex = i + 1;

			Value aValue = getMappings().getValue(aId);
            
			if (aValue instanceof Resource) {
				try {
					mIter = mStrategy.describe(getReader(), mActiveGraph, aValue).iterator();
					return true;
				}
				catch (DrasatorException e) {
					throw new OperatorException(e);
				}
			}
		}
		// Marks the current solution exhausted so the outer loop stops trying it.
		mIndex = mCurrSolution.size();
		return false;
	}

	private Solution setSolution(Statement theNext) throws OperatorException {
		// Only the four statement slots are written; other slots keep whatever the reused solution
		// already holds.
		mSolution.set(mSubject, getMappings().getID(theNext.getSubject()));
		mSolution.set(mPredicate, getMappings().getID(theNext.getPredicate()));
		mSolution.set(mObject, getMappings().getID(theNext.getObject()));
		// The context is written only when a slot was given (-1 means none) and the statement has
		// a context. Otherwise a given slot is reset to 0 so no earlier context is carried over.
		if (mContext != -1 && theNext.getContext() != null) {
			mSolution.set(mContext, getMappings().getID(theNext.getContext()));
		}
		else if (mContext != -1) {
			mSolution.set(mContext, 0);
		}
		
		return mSolution;
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
