/*
 * A solution iterator that never yields a solution, holds nothing to release and reports itself as
 * unsorted.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.NoSuchElementException;

public class EmptySolutionIterator implements SolutionIterator {
	@Override
	public SortType getSortType() {
		return SortType.UNSORTED;
	}
	@Override
	public Solution next() throws OperatorException {
		// Throws the unchecked NoSuchElementException rather than OperatorException, since hasNext
		// is always false.
		throw new NoSuchElementException();
	}
	@Override
	public boolean hasNext() throws OperatorException {
		return false;
	}

	@Override
	public void close() throws RuntimeException {
	}
}
