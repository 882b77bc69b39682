/*
 * Fixes an operator's argument list at a single entry, wrapped into a one-element list for the
 * list-backed base and read back with getArg. Equality and hashing depend on that one argument.
 * Equality also defers to the base check, which asks the other object's canEquals to accept this
 * one.
 */
package com.selrobex.drasator.plan.filter;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Base implementation for operators that take a single argument.</p>
 *
 */
public abstract class AbstractUnaryValueProvider extends AbstractNaryValueProvider implements UnaryValueProvider {

	/**
	 * Sole argument to provider
	 */
	public AbstractUnaryValueProvider(ValueProvider theArg) {
		super(Lists.newArrayList(new ValueProvider[] { theArg }));
	}

	/**
	 * Creates a new {@link AbstractUnaryValueProvider}
	 * 
	 * @param theValue the operator to copy
	 */
	protected AbstractUnaryValueProvider(AbstractUnaryValueProvider theValue) {
		super(theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setArg(ValueProvider theArg, int theIndex) {
		// checkElementIndex with size 1 accepts only index 0; any other index throws
		// IndexOutOfBoundsException before the list is touched.
		Preconditions.checkElementIndex(theIndex, 1, "UnaryValueProviders can only have 1 argument");
		super.setArg(theArg, theIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setArgs(List<ValueProvider> theArgs) {
		Preconditions.checkArgument(theArgs.size() == 1, "UnaryValueProviders must have 1 argument");
		super.setArgs(theArgs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ValueProvider getArg() {
		return getArgs().get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSolution(final ValueSolution theSolution) {
		super.setSolution(theSolution);
	}
	
	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof AbstractUnaryValueProvider;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == this) {
			return true;
		}

		if (theObj == null) {
			return false;
		}

		if (theObj instanceof AbstractUnaryValueProvider) {
			UnaryValueProvider aProvider = (UnaryValueProvider) theObj;

			return Objects.equal(getArg(), aProvider.getArg()) && super.equals(theObj);
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		// A null argument hashes to 0, which matches equals: Objects.equal treats two null
		// arguments as equal.
		return getArg() == null ? 0 : getArg().hashCode();
	}
}
