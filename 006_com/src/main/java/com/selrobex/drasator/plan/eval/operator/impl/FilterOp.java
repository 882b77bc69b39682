package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.FilterOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * <p>Constraints an input to include only those solutions which pass a filter expression..</p>
 *
 */
final class FilterOp extends AbstractUnaryOperator implements FilterOperator {

	/**
	 * The value specification
	 */
	private final ValueProvider mFilter;
	
	/**
	 * A value solution for obtaining the values of the expression.
	 */
	private final ValueSolution mValueSolution;


	/**
	 * <p>Create a new FilterOp.</p>
	 *
	 * @param theIndex the database the execute against
	 * @param theArg     the input to the operator
	 * @param theProvider the filter
	 */
	FilterOp(ExecutionContext theIndex, Operator theArg, ValueProvider theProvider) {
		super(theIndex, theArg);
		mFilter = theProvider;
		
		// This single ValueSolution is re-pointed at each input solution in passesFilter and is
		// never replaced.
		mValueSolution = new ValueSolution(null, null);
		
		// The filter is bound once here. passesFilter relies on mFilter still reading from
		// mValueSolution.
		mFilter.setSolution(mValueSolution);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ValueProvider getFilter() {
		return mFilter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "Filter(" + mFilter + ")";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Solution computeNext() throws OperatorException {
		while (getArg().hasNext()) {
			Solution aSoln = getArg().next();
			// Any nonzero multiplicity, including a negative one, is tested here, while
			// computeSkipTo requires a positive multiplicity.
			if (aSoln.getMultiplicity() != 0 && passesFilter(aSoln)) {
				return aSoln;
			}
		}

		return endOfData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Solution computeSkipTo(Solution theSoln) throws OperatorException {
		Solution aSoln = getArg().skipTo(theSoln);
		if (aSoln == null) {
			return endOfData();
		}

		if (aSoln.getMultiplicity() > 0 && passesFilter(aSoln)) {
			return aSoln;
		}

		return computeNext();
	}

	/**
	 * Determine whether the specified input {@link Solution} passes the constraint of this {@link FilterOperator} 
	 * 
	 * @param theSoln   The Solution to assess.
	 * 
	 * @return true if the filter holds for the solution, false otherwise or if it could not be evaluated
	 */
	private boolean passesFilter(final Solution theSoln) {
		int[] aMappings = mExecutionContext.getMappings();
		// The mappings are read from the context on every call, before the wrapper is pointed at
		// the solution.
		mValueSolution.set(theSoln, aMappings);
		
		try {
			if (!mFilter.isTrue()) {
				return false;
			}
		} catch (ValueProviderException e) {
			return false;
		}
		return true;
	}
}
