package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Collections;

/**
 * <p>
 * Operator computes the difference between the two child operators' results.
 * </p>
 *
 *
 */
final class SlowMinusOp extends AbstractBinaryOperator implements MinusOperator {

	/**
	 * The enumerable over the output of the right child
	 */
	private Iterable<Solution> mRight;

	/**
	 * The shared variables between the left and right set of solutions
	 */
	private Collection<Integer> mSharedVars;

	protected SlowMinusOp(final ExecutionContext theConnection, final Operator theLeft, final Operator theRight, final Collection<Integer> theShared) {
		super(theConnection, theLeft, theRight);
		mSharedVars = theShared;
	}

	@Override
	public String toString() {
		return "Minus";
	}

    @Override
    protected Solution computeNext() throws OperatorException {
        // Built on the first call. With no shared variables, nothing on the right can match, so
        // every left solution is returned. Otherwise each iterator() call resets the right child
        // and rescans it, once per left solution.
        if (mRight == null) {
            mRight = mSharedVars.isEmpty() ? Collections.emptySet() : () -> {
                getRightArg().reset();
                return getRightArg();
            };
        }
        while (getLeftArg().hasNext()) {
            final Solution aSoln = getLeftArg().next();

            // Stops at the first compatible right solution.
            boolean compatible = Iterators.any(mRight.iterator(), theRight -> isCompatibleWith(theRight, aSoln, mSharedVars));

            if (!compatible) { // no compatible right solution was found
                return aSoln;
            }
        }

        return endOfData();
    }

	/**
	 * 0 counts as unbound. The solutions match if no variable bound on both sides differs and at
	 * least one agrees. With no variable bound on both sides, they do not match, so the left
	 * solution is kept.
	 */
	private boolean isCompatibleWith(Solution theRight, Solution theLeft,  Collection<Integer> theVars) {
		boolean atLeastOneCompatible = false;
		for (int aVar : theVars) {
			long r = theRight.get(aVar);
			long l = theLeft.get(aVar);
			if (r != 0L && l != 0L) {
				if (r == l) {
					atLeastOneCompatible = true; // we found at least 1 compatible value among the shared set of variables
				} else {
					return false; // we found at least 1 incompatible value among the shared set of variables
				}
			}
		}
		return atLeastOneCompatible;
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

}
