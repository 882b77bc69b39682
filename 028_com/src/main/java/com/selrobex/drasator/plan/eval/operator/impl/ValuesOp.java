/*
 * Emits the rows of a VALUES clause one at a time, each with multiplicity 1. The constructor
 * collects every variable named in any row and builds one Solution over that set. computeNext
 * clears and refills that same object for each row, so every returned solution is the same
 * instance. performReset restarts iteration from the stored immutable list.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode.Bindings;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.ValuesOperator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Set;

/**
 * An operator which implements the value binding of the {@link ValuesPlanNode}.
 */
final class ValuesOp extends AbstractOperator implements ValuesOperator {

	/**
	 * The provided list of bindings.
	 */
	private final ImmutableList<Bindings> mBindings;

	/**
	 * The list of all variables in the bindings
	 */
	private final Set<Integer> mVars;

	/**
	 * An iterator over the 'values' clause
	 */
	private UnmodifiableIterator<Bindings> mIter;

	/**
	 * Solution we're changing and returning
	 */
	private final Solution mSolution;

	public ValuesOp(final ExecutionContext theContext,
	                final ImmutableList<Bindings> theBindings) {
		super(theContext, SortType.UNSORTED);
		mBindings = theBindings;
		// The iterator is made here for the first pass; performReset replaces it for later passes.
		mIter = theBindings.iterator();

		mVars = Sets.newHashSet();
		// The set collapses duplicates, so a variable bound in several rows appears once; an empty
		// binding list leaves it empty.
		theBindings.forEach(theValueBindings -> theValueBindings.forEach(theBinding -> mVars.add(theBinding.getVariable())));
		mSolution = theContext.getSolutionFactory().variables(mVars).newSolution();
	}

	@Override
	public Set<Integer> getVars() {
		return mVars;
	}

	@Override
	public Set<Integer> getBoundVars() {
		// Every variable listed in the rows is bound by this operator, so its bound variables
		// equal all of its variables.
		return getVars();
	}

	@Override
	public String toString() {
		return "Values";
	}

	@Override
	protected Solution computeNext() throws OperatorException {

		if (mIter.hasNext()) {
			final Bindings aBindings = mIter.next();
			// Clearing stops values leaking between rows: for rows {x=1, y=2} then {x=3}, the
			// second row would otherwise still carry y=2.
			mSolution.clear();
			for (final ValuesPlanNode.Binding aBinding : aBindings) {
				mSolution.setValue(aBinding.getVariable(), aBinding.getValue(), getMappings());
			}

			// multiplicity is 1
			mSolution.setMultiplicity(1);

			return mSolution;
		}

		// Once the iterator is exhausted, the operator reports end of data until performReset
		// creates a new iterator.
		return endOfData();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected void performReset() throws OperatorException {
		mIter = mBindings.iterator();
	}
}
