package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.ValuesPlanNode.Binding;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.drasator.stark.Value;

/**
 * Immutable pairing of a variable id with a non-null value. Equality and hash both use the
 * variable and the value.
 */
final class BindingImpl implements Binding {
	/**
	 * The variable that is bound
	 */
	private final int mVar;

	/**
	 * The value to which the variable is bound
	 */
	private final Value mValue;

	/**
	 * Creates a new {@link BindingImpl}
	 *
	 * @param theVar the bound variable
	 * @param theValue the value of the variable, must not be null
	 */
	public BindingImpl(final int theVar, final Value theValue) {
		mVar = theVar;
		// Rejecting null here lets equals call mValue.equals without a null check.
		mValue = Preconditions.checkNotNull(theValue);
	}

	@Override
	public Binding copy() {
		return new BindingImpl(mVar, mValue);
	}

	@Override
	public int getVariable() {
		return mVar;
	}

	@Override
	public Value getValue() {
		return mValue;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mVar, mValue);
	}

	@Override
	public boolean equals(final Object theObject) {
		if (theObject == null) {
			return false;
		}
		else if (theObject == this) {
			return true;
		}
		else if (theObject instanceof BindingImpl) {
			BindingImpl aBinding = (BindingImpl) theObject;
			// Only another BindingImpl can be equal, even if some other Binding has the same
			// variable and value.
			return mVar == aBinding.mVar && mValue.equals(aBinding.mValue);
		}

		return false;
	}
}
