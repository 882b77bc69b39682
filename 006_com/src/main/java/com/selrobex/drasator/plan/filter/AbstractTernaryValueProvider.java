/*
 * Fixes an operator's argument list at three entries, with first, second and third accessors
 * mapped to indices 0 to 2. All setters funnel through setArg and setArgs, so the size checks and
 * parent rewiring happen in one place. Equality needs the other object's canEquals to accept this
 * one and all three arguments to match in order, and hashing combines the three in the same order.
 */
package com.selrobex.drasator.plan.filter;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * <p>A base class for operators of a fixed arity of 3</p>
 *
 */
public abstract class AbstractTernaryValueProvider extends AbstractNaryValueProvider implements TernaryValueProvider {

	/**
	 * Creates a new {@link AbstractTernaryValueProvider}
	 * 
	 * @param theArgs the args for the operator
	 */
	protected AbstractTernaryValueProvider(final List<ValueProvider> theArgs) {
		super(theArgs);
	}

	/**
	 * Creates a new {@link AbstractTernaryValueProvider}
	 * 
	 * @param theProvider the provider to copy
	 */
	protected AbstractTernaryValueProvider(final AbstractNaryValueProvider theProvider) {
		super(theProvider);		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setArg(ValueProvider theArg, int theIndex) {
		Preconditions.checkPositionIndex(theIndex, 3, "TernaryValueProviders can only have 2 arguments");
		super.setArg(theArg, theIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setArgs(List<ValueProvider> theArgs) {
		// Because the base constructor calls setArgs, a list whose size is not 3 fails here with
		// IllegalArgumentException while the provider is being built.
		Preconditions.checkArgument(theArgs.size() == 3, "TernaryValueProviders must have 2 arguments");
		super.setArgs(theArgs);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFirstArg(ValueProvider theArg) {
		setArg(theArg, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSecondArg(ValueProvider theArg) {
		setArg(theArg, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setThirdArg(ValueProvider theArg) {
		setArg(theArg, 2);
	}

	/**
	 * {@inheritDoc}
	 */
	public ValueProvider getFirstArg() {
		return getArgs().get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	public ValueProvider getSecondArg() {
		return getArgs().get(1);
	}

	/**
	 * {@inheritDoc}
	 */
	public ValueProvider getThirdArg() {
		return getArgs().get(2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj == this) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (obj instanceof AbstractTernaryValueProvider) {
			AbstractTernaryValueProvider aProvider = (AbstractTernaryValueProvider) obj;

			// This does not call super.equals. The canEquals call on the other object is what lets
			// a subclass refuse equality with a ternary provider of another type.
			return aProvider.canEquals(this) && Objects.equal(getFirstArg(), aProvider.getFirstArg()) && Objects.equal(getSecondArg(), aProvider.getSecondArg()) && Objects.equal(getThirdArg(), aProvider.getThirdArg());
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {				
		// Objects.hashCode depends on argument order, so swapping arguments normally changes the
		// hash.
		return Objects.hashCode(getFirstArg(), getSecondArg(), getThirdArg());
	}
}
