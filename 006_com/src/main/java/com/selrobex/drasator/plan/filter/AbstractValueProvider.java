package com.selrobex.drasator.plan.filter;

/**
 * A base class for all {@link ValueProvider}s.
 */
public abstract class AbstractValueProvider implements ValueProvider {

	/**
	 * The common ValueSolution for this expression tree
	 */
	private ValueSolution mValueSoln;

	/**
	 * Stores the parent of the expression tree, if any
	 */
	private ValueProvider mParent;

	protected AbstractValueProvider() {
		super();
	}
	
	protected AbstractValueProvider(final AbstractValueProvider theProvider) {
		super();
		
		// The copy gets its own copy of the solution, or none if the source had none. The parent
		// is not carried over.
		if (theProvider.mValueSoln != null) {
			mValueSoln = theProvider.mValueSoln.copy();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ValueProvider getParent() {
		return mParent;
	}

	/**
	 * Store the parent of this expression.
	 * 
	 * @param parent the parent expression for this
	 */
	public void setParent(ValueProvider parent) {
		mParent = parent;
	}
	
	/**
	 * Returns the solution used to evaluate this expression.
	 */
	protected ValueSolution getSolution() {
		return mValueSoln;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSolution(ValueSolution theSolution) {
		mValueSoln = theSolution;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isTrue() throws ValueProviderException {
		// Evaluates the expression and reduces the resulting value to a boolean through
		// EvalUtil.bev.
		return EvalUtil.bev(get());
	}
	
	/**
	 * Subclasses narrow this check, so equals holds only when each side accepts the other's type.
	 */
	public boolean canEquals(Object theObj) {
		return theObj instanceof AbstractValueProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object theObj) {
		if(theObj == this) {
			return true;
		}

		if(theObj == null) {
			return false;
		}

		// Asks the other object's canEquals about this one, so a narrower subclass rejects a base
		// instance and equality stays symmetric.
		return (theObj instanceof AbstractValueProvider) && ((AbstractValueProvider)theObj).canEquals(this);
	}
	
}
