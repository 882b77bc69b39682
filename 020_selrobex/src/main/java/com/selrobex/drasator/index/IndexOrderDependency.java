package com.selrobex.drasator.index;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.Immutable;

/**
* A grouping of index orders that can or are required to exist together.
*
*/
@Immutable
public final class IndexOrderDependency {

	/* The primary index; never null */
	private final IndexOrder mTernaryOrder;

	/* The secondary index; could be null */
	private final IndexOrder mBinaryOrder;

	/* The tertiary index; could be null */
	private final IndexOrder mUnaryOrder;

	/* The context index; could be null */
	private final IndexOrder mContextOrder;

	/**
	 * Constructs a new group of related index orders.
	 * <p>
	 * The first index order in the list represents the
	 * "master" index order in the group.  It cannot be null
	 * and must be a {@link com.selrobex.drasator.index.IndexOrder#isTernary() ternary}
	 * index order.  The rest of the index orders are optional.  The index
	 * orders should be in descending order, where the ternary index order is first,
	 * that is the first argument designates the most senior index order.  There
	 * are only four types of index orders that are supported: ternary, binary,
	 * unary, and context; each successive index order must increase in dependency
	 * from the previous, else
	 * {@link IllegalArgumentException} is thrown.
	 *
	 * @param theOrders the index orders
	 * @throws IllegalArgumentException if the {@code theOrders} is invalid.
	 */
	public IndexOrderDependency(final IndexOrder... theOrders) {
		// A null array throws NullPointerException here; an empty one fails the next check.
		final int n = theOrders.length;
		Preconditions.checkArgument(n > 0, "Ternary index order cannot be null");

		mTernaryOrder = theOrders[0];
		// Context-last orders such as SPOC are ternary as well, so they may lead a group; C may
		// not.
		Preconditions.checkArgument(mTernaryOrder != null && mTernaryOrder.isTernary(), "First index order should be a ternary order");

		// A slot is filled only when the next argument has that kind, so slots may be skipped but
		// not reordered. For (SPO, S, C) the binary slot stays null, S becomes unary, C the
		// context, and i ends at 3. A null argument here throws NullPointerException.
		int i = 1;
		mBinaryOrder = i < n && theOrders[i].isBinary() ? theOrders[i++] : null;
		mUnaryOrder = i < n && theOrders[i].isUnary() ? theOrders[i++] : null;
		mContextOrder = i < n && theOrders[i].isContext() ? theOrders[i++] : null;

		// A leftover argument means a wrong kind or order: (SPO, C, S) stops at i = 2 and fails.
		// Only kinds are checked, not whether the fields relate to the ternary order.
		Preconditions.checkArgument(i == n, "Invalid index orders");
	}

	/**
	 * Return the "master" IndexOrder in this group.  The return value is never
	 * null.
	 *
	 * @return the master index order
	 */
	public IndexOrder ternary() {
	    return mTernaryOrder;
	}

	/**
	 * Return the secondary index order in this group.
	 *
	 * @return the secondary index order or {@code null} if not present
	 */
	public IndexOrder binary() {
	    return mBinaryOrder;
	}

	/**
	 * Return the tertiary index order in this group.
	 *
	 * @return the tertiary index order or {@code null} if not present
	 */
	public IndexOrder unary() {
	    return mUnaryOrder;
	}

	/**
	 * Return the context index order in this group.
	 *
	 * @return the context index order or {@code null} if not present
	 */
	public IndexOrder context() {
		return mContextOrder;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		sb.append("(");
		// Absent orders are skipped, e.g. IndexOrderDependency(SPO - SP - S - C).
		Joiner.on(" - ").skipNulls().appendTo(sb, mTernaryOrder, mBinaryOrder, mUnaryOrder, mContextOrder);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Get the number of indexes represented by this index order group.
	 *
	 * @return the number of indexes
	 */
	public int indexCount() {
		// The ternary order is always present, so the count runs from 1 to 4.
		int count = 1;
		if (mBinaryOrder != null) {
			count += 1;
		}
		if (mUnaryOrder != null) {
			count += 1;
		}
		if (mContextOrder != null) {
			count += 1;
		}
		return count;
	}
}
