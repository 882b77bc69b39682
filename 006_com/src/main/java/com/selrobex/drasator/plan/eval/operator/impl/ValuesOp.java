/*
 * Emits one solution per entry of a fixed set of bindings, in the set's iteration order. For each
 * entry, every value goes through the execution context's mappings, and the returned id is stored
 * under its variable. Each solution gets multiplicity 1, and the operator ends once the iterator
 * is exhausted.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.ValuesOperator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of a {@link ValuesOperator}
 */
final class ValuesOp extends AbstractOperator implements ValuesOperator {

	private final UnmodifiableIterator<ValuesPlanNode.Bindings> mIter;

	/**
	 * One solution object is reused for every row. A caller that keeps a returned solution will
	 * see it overwritten by the next call.
	 */
	private final Solution mSolution;

	private final Collection<Integer> mVars;

	public ValuesOp(ExecutionContext theContext, Collection<Integer> theVars, ImmutableSet<ValuesPlanNode.Bindings> theBindings) {
		super(theContext, SortType.UNSORTED);

		mIter = theBindings.iterator();
		mSolution = theContext.newSolution();
		mVars = theVars;
	}

	@Override
	public Collection<Integer> getVars() {
		return mVars;
	}

	@Override
	public String toString() {
		return "Values";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mIter.hasNext()) {
			ValuesPlanNode.Bindings aBindings = mIter.next();

			// Clearing first drops the previous row's variables, so a row that leaves a variable
			// unbound does not inherit an old value.
			mSolution.clear();
			for (ValuesPlanNode.Binding aBinding : aBindings) {
				// The solution stores the id returned by getMappings().add, not the raw binding
				// value.
				mSolution.set(aBinding.getVariable(), getMappings().add(aBinding.getValue()));
			}
			mSolution.setMultiplicity(1L);

			return mSolution;
		}

		return endOfData();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
