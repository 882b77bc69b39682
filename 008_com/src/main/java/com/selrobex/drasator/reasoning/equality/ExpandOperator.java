/*
 * Evaluates a same-as expansion over one argument operator. computeNext pulls one argument
 * solution at a time, and expand turns it into the list of all combinations of equals. The
 * buffered iterator mExpanded is drained before the next argument solution is read. The equality
 * index connection is opened when the operator is built and is released in close.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Replaces each solution of the argument by the solutions whose values are the owl:sameAs equals of its values, read
 * from an equality index connection of the reasoner: every combination of the equals of the variables' values.
 */
final class ExpandOperator extends AbstractUnaryOperator implements ReasoningOperator {

	/**
	 * Opened from the reasoner connection in the constructor and owned by this operator.
	 */
	private final EqualityIndexConnection mEqualityIndex;

	private final int[] mVars;

	/**
	 * Holds the outputs of the current argument solution not yet returned; it starts empty, so the
	 * first call reads the argument.
	 */
	private Iterator<Solution> mExpanded = Collections.emptyIterator();

	ExpandOperator(final ExecutionContext theContext, final Operator theArg) {
		super(theContext, theArg, SortType.UNSORTED);

		mEqualityIndex = theContext.getConnection().as(ReasonerConnection.class).get().openEqualityIndexConnection();
		mVars = Ints.toArray(theArg.getVars());
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();

		// This is a loop because an argument solution can expand to nothing when a value yields no
		// equals, and then the next one must be read.
		while (!mExpanded.hasNext()) {
			if (!getArg().hasNext()) {
				return endOfData();
			}
			mExpanded = expand(getArg().next());
		}
		return mExpanded.next();
	}

	private Iterator<Solution> expand(final Solution theInput) throws OperatorException {
		// Starts from one copy, so the argument's solution is never changed. Each variable
		// multiplies the list by its number of equals: x with {a,b} and y with {c,d,e} gives 1,
		// then 2, then 6 solutions.
		List<Solution> aSolutions = Lists.newArrayList(theInput.copy());
		try {
			for (final int aVar : mVars) {
				final List<Solution> aExpanded = Lists.newArrayList();
				// The value is read from the input, since the copies already hold replaced values
				// of earlier variables.
				try (CloseableLongIterator aEquals = mEqualityIndex.getEquivalents(theInput.get(aVar))) {
					while (aEquals.hasNext()) {
						final long aEqual = aEquals.next();
						for (Solution aSolution : aSolutions) {
							final Solution aCopy = aSolution.copy();
							aCopy.set(aVar, aEqual);
							aExpanded.add(aCopy);
						}
					}
				}
				aSolutions = aExpanded;
			}
		}
		catch (IndexException e) {
			throw new OperatorException(e);
		}
		return aSolutions.iterator();
	}

	@Override
	public Set<Integer> getVars() {
		return ImmutableSet.copyOf(getArg().getVars());
	}

	@Override
	public Set<Integer> getBoundVars() {
		return getVars();
	}

	@Override
	public void close() {
		// Releases the index connection before the superclass closes the argument.
		mEqualityIndex.close();
		super.close();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "SameAsExpand" + getVars();
	}
}
