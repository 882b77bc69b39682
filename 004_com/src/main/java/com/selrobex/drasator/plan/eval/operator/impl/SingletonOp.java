/*
 * Emits one stored solution once, then reports end of data until performReset sets the hasNext
 * flag again. A non-empty solution is emitted as a copy, while an empty one is handed out as the
 * stored object itself. getVars lists the variables of the stored solution that have a non-zero
 * value.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

/**
 * <p>Operator that outputs the given solution exactly once.<p>
 *
 */
final class SingletonOp extends AbstractOperator implements SingletonOperator {

    private boolean hasNext = true;
    
	private final Solution mSolution;
	
	private final boolean isEmpty;

	public SingletonOp(final Solution theSolution) {
		super(null, SortType.UNSORTED);
		mSolution = theSolution;
		isEmpty = theSolution.isEmpty();
	}

	@Override
	public String toString() {
		return "Singleton(" + mSolution + ")";
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
	    if (!hasNext) {
	        return endOfData();
	    }
	    hasNext = false;
	    return isEmpty ? mSolution : mSolution.copy();
	}

	@Override
	public Solution getSolution() {
		return mSolution;
	}

	@Override
	protected void performReset() throws OperatorException {
		hasNext = true;
		// The empty solution is emitted as the stored object itself, so reset clears it to undo
		// anything written into it since.
		if(isEmpty) {
			mSolution.clear();
		}
	}

    @Override
    public Set<Integer> getVars() {
        if (isEmpty) {
            return Collections.emptySet();
        }
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        mSolution.forEach(theCursor-> {
            // Entries whose valueID is 0L are left out, so a stored solution whose values are all
            // 0L yields an empty set here too.
            if (theCursor.valueID != 0L) {
                aBuilder.add(theCursor.name);
            }
        });
        return aBuilder.build();
    }
}
