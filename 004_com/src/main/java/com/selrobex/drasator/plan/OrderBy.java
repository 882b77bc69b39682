package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Objects;

/**
 * Representation of a single aspect of an order by clause, i.e. a sort direction and an expression provider
 */
public final class OrderBy implements Copyable<OrderBy> {

    /**
     * An orderBy element such as ASC(?x): a direction plus the expression to sort by.
     */
    private final boolean mIsAscending;

    private final Expression mProvider;

    /**
     * Create a new {@link OrderBy}. To obtain an instance, use {@link #asc(Expression)} or {@link #desc(Expression)}
     *
     * @param theProvider the expression provider
     * @param theAscending {@code true} if sorted in ascending order
     */
    private OrderBy(Expression theProvider, boolean theAscending) {
        mProvider = theProvider;
        mIsAscending = theAscending;
    }
    
    /**
     * Deep copy: the expression is copied, so it must be non-null here, though equals and hashCode
     * allow null.
     */
    protected OrderBy(final OrderBy theOrderBy) {
        mIsAscending = theOrderBy.mIsAscending;
        mProvider = theOrderBy.mProvider.copy();
    }

    /**
     * Create a new {@link OrderBy} in ascending order
     *
     * @param theProvider the expression provider
     * @return the order-by
     */
    public static OrderBy asc(Expression theProvider) {
        return new OrderBy(theProvider, true);
    }

    /**
     * Create a new {@link OrderBy} in descending order
     *
     * @param theProvider the expression provider
     * @return the order-by
     */
    public static OrderBy desc(Expression theProvider) {
        return new OrderBy(theProvider, false);
    }

    /**
     * @return {@code true} if ascending sorted order
     */
    public boolean isAscending() {
        return mIsAscending;
    }

    /**
     * @return the expression provider
     */
    public Expression getExpression() {
        return mProvider;
    }

    @Override
    public boolean equals(Object theObj) {
        if (this == theObj) return true;
        if (theObj == null || getClass() != theObj.getClass()) return false;

        OrderBy aOrderBy = (OrderBy) theObj;

        // Both direction and expression must match; ASC(e) never equals DESC(e).
        return mIsAscending == aOrderBy.mIsAscending && Objects.equal(mProvider, aOrderBy.mProvider);
    }

    @Override
    public int hashCode() {
        // Example: with expression hash h, ascending gives 31 + h and descending gives h.
        int aResult = (mIsAscending ? 1 : 0);
        aResult = 31 * aResult + (mProvider != null ? mProvider.hashCode() : 0);
        return aResult;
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
