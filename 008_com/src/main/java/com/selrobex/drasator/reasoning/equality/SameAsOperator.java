package com.selrobex.drasator.reasoning.equality;

import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Filters or extends each child solution using the equality index. Two values are equal when they
 * share a canonical ID.
 */
final class SameAsOperator extends AbstractUnaryOperator implements ReasoningOperator {

	private Iterator<Solution> mSolutionsIterator;
	private final QueryTerm mVar1;
	private final QueryTerm mVar2;
	private final Set<Integer> mVars;
	private final SolutionFactory<?> mSolutionFactory;
	private final EqualityIndexConnection mEqualityIndex;

	SameAsOperator(ExecutionContext theContext, Operator theArg, QueryTerm theSubject, QueryTerm theObject, Set<Integer> theVars) {
		super(theContext, theArg, SortType.UNSORTED);
		mEqualityIndex = theContext.getConnection().as(ReasonerConnection.class).get().openEqualityIndexConnection();
		mVar1 = theSubject;
		mVar2 = theObject;
		mVars = ImmutableSet.copyOf(theVars);
		mSolutionFactory = theContext.getSolutionFactory().variables(mVars);
		mSolutionsIterator = Collections.emptyIterator();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();

		// A child solution can produce nothing when the canonicals differ, so the child is drained
		// until one produces output or runs out.
		while (!mSolutionsIterator.hasNext() && getArg().hasNext()) {
			mSolutionsIterator = getSolutions(getArg().next());
		}

		if (mSolutionsIterator.hasNext()) {
			return mSolutionsIterator.next();
		}
		else {
			return endOfData();
		}
	}

	/**
	 * Constants supply their own index, and variables are read from the solution. A result of 0 is
	 * treated as unbound.
	 */
	private long getValue(QueryTerm theVar, Solution theSoln) {
		return theVar.isConstant() ? theVar.getIndex() : theSoln.get(theVar.getName());
	}

	/**
	 * The child solution with room for this operator's variables.
	 */
	private Solution copy(Solution theSoln) {
		final Solution aSoln = mSolutionFactory.newSolution();
		Solutions.copy(aSoln, theSoln);
		return aSoln;
	}

	private Iterator<Solution> getSolutions(final Solution theSoln) throws OperatorException {
		try {
			final Solution aSoln = copy(theSoln);
			final long aValue1 = getValue(mVar1, aSoln);
			final long aValue2 = getValue(mVar2, aSoln);
			if (aValue1 != 0) {
				if (aValue2 != 0) {
					final long aCanonical1 = mEqualityIndex.getCanonical(aValue1);
					final long aCanonical2 = mEqualityIndex.getCanonical(aValue2);
					// Both sides are bound, so the solution passes through unchanged only when
					// both map to the same canonical.
					return aCanonical1 == aCanonical2 ? Iterators.singletonIterator(aSoln) : Collections.<Solution>emptyIterator();
				}
				else {
					// Only the canonical ID is bound, not every equivalent of aValue1: the expansion
					// above the projection gives them.
					aSoln.set(mVar2.getName(), mEqualityIndex.getCanonical(aValue1));
					return Iterators.singletonIterator(aSoln);
				}
			}
			else {
				if (aValue2 != 0) {
					aSoln.set(mVar1.getName(), mEqualityIndex.getCanonical(aValue2));
					return Iterators.singletonIterator(aSoln);
				}
				else {
					// Neither side is bound: each class of equals in the equality index answers once,
					// with its canonical on both sides (the values are canonical below the projection,
					// and the expansion above it gives every pair of equals).
					return new AbstractIterator<Solution>() {
						private final SkippingIterator<EqualityTuple> mIt = mEqualityIndex.iterator();

						private final LongHashSet mCanonicals = new LongHashSet();

						@Override
						protected Solution computeNext() {
							while (mIt.hasNext()) {
								final long aCanonical = mIt.next().getCanonical();
								if (mCanonicals.add(aCanonical)) {
									final Solution aResult = copy(theSoln);
									aResult.set(mVar1.getName(), aCanonical);
									aResult.set(mVar2.getName(), aCanonical);
									return aResult;
								}
							}
							return endOfData();
						}
					};
				}
			}
		}
		catch (Exception e) {
			throw new OperatorException(e);
		}
	}

	@Override
	public Set<Integer> getVars() {
		return mVars;
	}

	@Override
	public Set<Integer> getBoundVars() {
		return mVars;
	}

	@Override
	public void close() throws OperatorException {
		mEqualityIndex.close();
		super.close();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "SameAs" + getVars();
	}
}
