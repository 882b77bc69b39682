package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.base.Objects;

/**
 * <p>Represents an ORDER BY clause for a query</p>
 */
public final class OrderBy implements Copyable<OrderBy> {

	/**
	 * Whether the ordering is ascending. Otherwise descending
	 */
	private final boolean mIsAscending;

	/**
	 * The provider of values to order by
	 */
	private final ValueProvider mProvider;

	/**
	 * Private constructor
	 *
	 * @param theProvider the value provider to order by
	 * @param theAscending whether the ordering should be ascending
	 */
	private OrderBy(final ValueProvider theProvider, final boolean theAscending) {
		mProvider = theProvider;
		mIsAscending = theAscending;
	}

	/**
	 * Copy constructor
	 *
	 * @param theOrderBy To be copied
	 */
	protected OrderBy(final OrderBy theOrderBy) {
		mIsAscending = theOrderBy.mIsAscending;
		// This calls copy() on the provider, so it throws NullPointerException when the provider
		// is null. asc() and desc() still accept null, and equals and hashCode handle it.
		mProvider = theOrderBy.mProvider.copy();
	}

	/**
	 * Create an order by which sorts the values from the value provider in ascending order
	 *
	 * @param theProvider the provider of objects to order by
	 * @return the created order by
	 */
	public static OrderBy asc(final ValueProvider theProvider) {
		return new OrderBy(theProvider, true);
	}

	/**
	 * Create an order by which sorts the values from the value provider in descending order
	 *
	 * @param theProvider the provider of objects to order by
	 * @return the created order by
	 */
	public static OrderBy desc(final ValueProvider theProvider) {
		return new OrderBy(theProvider, false);
	}
	
	/**
	 * @return whether the ordering is ascending
	 */
	public boolean isAscending() {
		return mIsAscending;
	}

	/**
	 * @return the value provider
	 */
	public ValueProvider getProvider() {
		return mProvider;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) return true;
		// The class is final, so comparing classes here is the same as an instanceof check.
		if (theObj == null || getClass() != theObj.getClass()) return false;

		OrderBy aOrderBy = (OrderBy) theObj;

		return mIsAscending == aOrderBy.mIsAscending &&
		       Objects.equal(mProvider, aOrderBy.mProvider);
	}

	@Override
	public int hashCode() {
		// For example, ascending with a provider hash h gives 31 + h, and descending gives h. A
		// null provider counts as 0.
		int result = mIsAscending ? 1 : 0;
		result = 31 * result + (mProvider != null ? mProvider.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return (isAscending() ? "ASC" : "DESC") + "(" + mProvider + ")";
	}

	@Override
	public OrderBy copy() {
		return new OrderBy(this);
	}
}
