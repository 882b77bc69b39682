package com.selrobex.drasator.plan.filter;

/**
 * An container for use in finding subexpressions within <code>Expression</code> expressions.
 *
 * If found, <code>get()</code> returns the matching provider of the subexpression; <code>getParent</code> returns the parent of the
 * provider.
 *
 */
public final class FindResult<T extends Expression> {

	private final T mProvider;

	private final Expression mParent;

	FindResult(final T theProvider, final Expression theParent) {
		mProvider = theProvider;
		mParent = theParent;
	}

	/**
	 * Depends only on the provider; the parent is not consulted.
	 */
	public boolean isFound() {
		return mProvider != null;
	}

	public T get() {
		return mProvider;
	}

	public Expression getParent() {
		return mParent;
	}

}
