/*
 * Fixes an operator's argument list at two entries, built from a left and a right provider and
 * handed to the list-backed base, with first and second accessors mapped to indices 0 and 1.
 * Equality compares both arguments in order and then defers to the base check, which requires the
 * other object's canEquals to accept this one.
 */
package com.selrobex.drasator.plan.filter;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Base class for binary providers</p>
 *
 */
public abstract class AbstractBinaryValueProvider extends AbstractNaryValueProvider implements BinaryValueProvider {

	/**
	 * Creates a new {@link AbstractBinaryValueProvider}
	 * 
	 * @param theLeftArg the first arg
	 * @param theRightArg the second arg
	 */
	public AbstractBinaryValueProvider(ValueProvider theLeftArg, ValueProvider theRightArg) {
		super(Lists.newArrayList(theLeftArg, theRightArg));
	}

	/**
	 * Copy constructor
	 */
	protected AbstractBinaryValueProvider(AbstractBinaryValueProvider theProvider) {
		super(theProvider);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setArg(ValueProvider theArg, int theIndex) {
		Preconditions.checkPositionIndex(theIndex, 2, "BinaryValueProviders can only have 2 arguments");
		super.setArg(theArg, theIndex);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setArgs(List<ValueProvider> theArgs) {
		// Also runs during construction, because the base constructor calls setArgs. A list of any
		// other size therefore fails with IllegalArgumentException before any parent link is
		// changed.
		Preconditions.checkArgument(theArgs.size() == 2, "BinaryValueProviders must have 2 arguments");
		super.setArgs(theArgs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFirstArg(ValueProvider theArg) {
		// Calls the base setter directly and skips this class's index check, since the constant
		// index 0 needs no check.
		super.setArg(theArg, 0);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSecondArg(ValueProvider theArg) {
		super.setArg(theArg, 1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ValueProvider getSecondArg() {
		return getArgs().get(1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ValueProvider getFirstArg() {
		return getArgs().get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSolution(ValueSolution theTupleBinding) {
		super.setSolution(theTupleBinding);
	}
	
	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof AbstractBinaryValueProvider;
	}
	
	@Override
	public boolean equals(Object theObj) {
		if (theObj == this) {
			return true;
		}

		if (theObj == null) {
			return false;
		}

		if (theObj instanceof AbstractBinaryValueProvider) {
			BinaryValueProvider aProvider = (BinaryValueProvider) theObj;

			return Objects.equal(getFirstArg(), aProvider.getFirstArg()) && Objects.equal(getSecondArg(), aProvider.getSecondArg()) && super.equals(theObj);
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		// Sums the two argument hashes, treating null as 0, so swapped arguments hash alike:
		// arguments hashing to 3 and 5 give 8 in either order. Equals still tells the two apart by
		// position.
		return (getFirstArg() == null ? 0 : getFirstArg().hashCode()) + (getSecondArg() == null ? 0 : getSecondArg().hashCode());
	}
}
