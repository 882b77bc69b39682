package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Objects;

/**
 * Specifies an order constraint for the results (e.g. an ORDER BY clause) with a given expression and its direction (ascending or
 * descending)
 */
public final class OrderBy implements Copyable<OrderBy> {

	private final boolean mIsAscending;
	private final Expression mProvider;

	public OrderBy(final Expression theProvider, final boolean theAscending) {
		mProvider = theProvider;
		mIsAscending = theAscending;
	}

	protected OrderBy(final OrderBy theOrderBy) {
		mIsAscending = theOrderBy.mIsAscending;
		// Deep copy: the expression is copied too. A null expression fails here.
		mProvider = theOrderBy.mProvider.copy();
	}

	/**
	 * Create an ascending order for the expression
	 * @param theProvider   the expression to be evaluated
	 * @return   an order for the given expression in ascending order
	 */
	public static OrderBy asc(final Expression theProvider) {
		return new OrderBy(theProvider, true);
	}

	/**
	 * Create a descending order for the expression
	 * @param theProvider   the expression to be evaluated
	 * @return   an order for the given expression in descending order
	 */
	public static OrderBy desc(final Expression theProvider) {
		return new OrderBy(theProvider, false);
	}

	/**
	 * Return whether the order direction is ascending
	 * @return   whether the order is ascending
	 */
	public boolean isAscending() {
		return mIsAscending;
	}

	/**
	 * Return the expression associated with the ordering
	 * @return   the expression
	 */
	public Expression getExpression() {
		return mProvider;
	}

	@Override
	public boolean equals(Object theObj) {
		if (this == theObj) return true;
		if (theObj == null || getClass() != theObj.getClass()) return false;

		OrderBy aOrderBy = (OrderBy) theObj;

		// Objects.equal also treats two null expressions as equal.
		return mIsAscending == aOrderBy.mIsAscending && Objects.equal(mProvider, aOrderBy.mProvider);
	}

	@Override
	public int hashCode() {
		// For example, ascending with an expression hash h gives 31 + h, and descending gives h.
		int aResult = (mIsAscending ? 1 : 0);
		aResult = 31 * aResult + (mProvider != null ? mProvider.hashCode() : 0);
		return aResult;
	}

	@Override
	public String toString() {
		// Renders as, for example, ASC(expr) or DESC(expr).
		return (isAscending() ? "ASC" : "DESC") + "(" + mProvider + ")";
	}

	@Override
	public OrderBy copy() {
		return new OrderBy(this);
	}
}
