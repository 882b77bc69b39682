package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;

import org.openrdf.model.Value;

public final class VariableBinding extends AbstractExpression implements ProvidesLong {
	/**
	 * The numerical representation of the name of variable being represented;
	 */
	protected final int mBindingName;

	/**
	 * Create a new {@link VariableBinding} for the binding name represented by {@code theBindingName}
	 *
	 * @param theBindingName the name of the value this provides
	 */
	public VariableBinding(final int theBindingName) {
		super();
		mBindingName = theBindingName;
	}

	/**
	 * Create a copy of {@code theProvider}
	 *
	 * @param theProvider the binding provider to copy
	 */
	VariableBinding(final VariableBinding theProvider) {
		super(theProvider);
		mBindingName = theProvider.mBindingName;
	}

	/**
	 * Return the name of the value provided by this class
	 */
	public int getBindingName() {
		return mBindingName;
	}

	@Override
	public String toString() {
		return String.valueOf(mBindingName);
	}

	/**
	 * A binding provider will return the value for the variable binding if it is bound
	 */
	@Override
	public Value evaluate(final ValueSolution theSolution)
			throws ExpressionEvaluationException {

		// An index of 0 marks the variable as unbound. A null solution is treated the same way,
		// throwing notBound instead of returning null.
		if(theSolution == null || theSolution.getIndex(mBindingName) == 0) {
			throw ExpressionEvaluationException.notBound(mBindingName);
		}

		return theSolution.get(mBindingName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object theObj) {
		if(theObj == this) {
			return true;
		}

		if(theObj == null) {
			return false;
		}

		if(theObj instanceof VariableBinding) {
			VariableBinding aProvider = (VariableBinding) theObj;
			// Both the binding name and the superclass state must match.
			return mBindingName == aProvider.mBindingName && super.equals(theObj);
		}
		else {
			return false;
		}
	}

	@Override
	public long longValue(final ValueSolution theSolution) {
		// Unlike evaluate, there is no bound check here. An unbound variable yields 0, and a null
		// solution raises NullPointerException.
		return theSolution.getIndex(mBindingName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VariableBinding copy() {
		return new VariableBinding(this);
	}
}
