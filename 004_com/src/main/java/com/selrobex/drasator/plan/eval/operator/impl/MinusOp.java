/*
 * Emits the left solutions that have no compatible solution on the right side, in left order. The
 * right operand is read once into a SolutionTable on the first computeNext or computeSkipTo, and
 * close releases it. existsOnTheRight asks the table for rows compatible with a left solution. For
 * non-assured variables, it also requires that a variable bound on both sides holds the same
 * value, with 0 meaning unbound.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

class MinusOp extends AbstractBinaryOperator implements MinusOperator {

	/**
	 * Null until the first evaluation call, and again after close.
	 */
	private SolutionTable mTable;

	private final SolutionTable.SolutionTableBuilderFactory<?> mTableBuilderFactory;

	/**
	 * When empty, any compatible right row is enough to drop a left solution.
	 */
	private final int[] mNonAssuredVars;

	MinusOp(final ExecutionContext theIndex, final Operator theLeft, final Operator theRight, 
	              final int[] theNonAssuredVars,
	              SolutionTable.SolutionTableBuilderFactory<?> theTableBuilderFactory) {
		// The sort type is taken from the left, because the output is a filtered subsequence of
		// the left.
		super(theIndex, theLeft, theRight, theLeft.getSortType());
		mTableBuilderFactory = theTableBuilderFactory;
		mNonAssuredVars = theNonAssuredVars;
	}

	@Override
	public String toString() {
		return "Minus";
	}

	@Override
	public final void close() throws OperatorException {
		try {
			super.close();
		}
		finally {
			if (mTable != null) {
				mTable.close();
				mTable = null;
			}
		}
	}

	SolutionTable buildSolutionTable() {
		final Operator aRight = getRightArg();

		// try-with-resources closes the builder once the table is built, or if reading the right
		// fails.
		try (final SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get()) {
			aRight.forEachRemaining(aBuilder::add);
			return aBuilder.build();
		}
	}

	@Override
	protected Solution computeSkipTo(final Solution theSolution) throws OperatorException {
		Solution aLeft = mLeft.skipTo(theSolution);
		// An exhausted left ends the operator before the right side is ever read.
		if (aLeft == null) {
			 return endOfData();
		}

		if (mTable == null) {
			mTable = buildSolutionTable();
		}

		if (!existsOnTheRight(aLeft, mTable, mNonAssuredVars)) {
			return aLeft;
		} else {
			// aLeft has a match on the right, so the scan continues with the lefts that follow it.
			return computeNext();
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mTable == null) {
			mTable = buildSolutionTable();
		}

		while (mLeft.hasNext()) {
			final Solution aSoln = mLeft.next();

			if (!existsOnTheRight(aSoln, mTable, mNonAssuredVars)) {
				return aSoln;
			}
		}

		return endOfData();
	}

	static boolean existsOnTheRight(final Solution theLeftSolution, final SolutionTable theRightSolutions, 
	                                final int[] theNonAssuredVariables) throws OperatorException {
		// The iterator over compatible rows is closed on both return paths.
		try (CloseableIterator<Solution> aRightSolutions = theRightSolutions.compatibleWith(theLeftSolution)) {
			if (theNonAssuredVariables.length == 0) {
				return aRightSolutions.hasNext();
			}
			else {
				return Iterators.any(aRightSolutions, new Predicate<Solution>() {
					@Override
					public boolean apply(final Solution theRightSoln) {
						// a value of 0 means the variable is unbound
						for (int aVar : theNonAssuredVariables) {
							final long aLeftVal = theLeftSolution.get(aVar);
							if (aLeftVal != 0L) {
								final long aRightVal = theRightSoln.get(aVar);
								// For example, with left value 5, a right value of 0 or 5 keeps
								// the row as a match, while 7 rejects that row.
								if (aRightVal != 0L && aRightVal != aLeftVal) {
									return false;
								}
							}
						}
						return true;
					}
				});
			}
		}
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
    }
}
