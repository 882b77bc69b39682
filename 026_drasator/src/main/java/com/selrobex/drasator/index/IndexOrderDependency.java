package com.selrobex.drasator.index;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

/**
 * <p>
 * Encapsulates the dependency between {@link IndexOrder}s, in particular the {@link IndexOrder}s that can be formed from the ternary index
 * </p><p>
 * For example, if a ternary index is <code>SPOC</code>, then the corresponding binary index <code>SPC</code> is obtained by removing <code>O</code>
 * (provided that the ternary index is written in normal order, so that the context is the first place in general).
 * Then <code>S</code> can be obtained from <code>SPC</code> by removing <code>P</code>, and <code>C</code> can be obtained from <code>S</code>.
 * </p>
 * 
 */
public class IndexOrderDependency {
    private final IndexOrder mTernaryOrder;
    private final IndexOrder mBinaryOrder;
    private final IndexOrder mUnaryOrder;
    private final IndexOrder mContextOrder;

    /**
     * Takes a ternary order followed, in this sequence, by an optional binary, unary and context
     * order. For example (SPO, S, C) leaves binary null. Elements after the first must be
     * non-null.
     */
    public IndexOrderDependency(IndexOrder... theOrders) {
        final int n = theOrders.length;
        Preconditions.checkArgument(n > 0, "Ternary index order cannot be null");
        mTernaryOrder = theOrders[0];
        Preconditions.checkArgument(mTernaryOrder != null && mTernaryOrder.isTernary(), "First index order should be a ternary order");
        int i = 1;
        // Use i < n test, just in case we listed only ternary order, or ternary + binary, i.e., null parent orders

        mBinaryOrder = i < n && theOrders[i].isBinary() ? theOrders[i++] : null;
        mUnaryOrder = i < n && theOrders[i].isUnary() ? theOrders[i++] : null;
        mContextOrder = i < n && theOrders[i].isContext() ? theOrders[i++] : null;
        // Fails when an entry is left unconsumed. For (SPO, C, S), C is taken as the context and S
        // remains.
        Preconditions.checkArgument(i == n, "Invalid index orders");
    }

    public IndexOrder ternary() {
        return mTernaryOrder;
    }

    public IndexOrder binary() {
        return mBinaryOrder;
    }

    public IndexOrder unary() {
        return mUnaryOrder;
    }

    public IndexOrder context() {
        return mContextOrder;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("(");
        // skipNulls drops absent levels, giving e.g. "IndexOrderDependency(SPO - S - C)".
        Joiner.on(" - ").skipNulls().appendTo(sb, mTernaryOrder, mBinaryOrder, mUnaryOrder, mContextOrder);
        sb.append(")");
        return sb.toString();
    }
}
