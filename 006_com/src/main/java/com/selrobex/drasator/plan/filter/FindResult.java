package com.selrobex.drasator.plan.filter;

/**
 * <p>
 * The result of searching for a {@link ValueProvider}, together with its parent.
 * </p>
 */
public final class FindResult<T extends ValueProvider> {

	private final T mProvider;
	private final ValueProvider mParent;

	public FindResult(final T theProvider, final ValueProvider theParent) {
		mProvider = theProvider;
		mParent = theParent;
	}

	/**
	 * A result counts as found only when the provider is non-null. The parent is kept either way.
	 */
	public boolean isFound() {
		return mProvider != null;
	}

	public T get() {
		return mProvider;
	}

	public ValueProvider getParent() {
		return mParent;
	}
}
