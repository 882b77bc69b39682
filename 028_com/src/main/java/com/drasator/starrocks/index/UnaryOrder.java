package com.drasator.starrocks.index;

import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;

import java.util.Comparator;

/**
 * The sort orders of the native unary indexes, each the native counterpart of an {@link IndexOrder}
 * (the orders starting with C keep the context first). The native side knows an order by its ordinal.
 */
public enum UnaryOrder {
    SC(IndexOrder.SC),
    PC(IndexOrder.PC),
    OC(IndexOrder.OC),
    CS(IndexOrder.S),
    CP(IndexOrder.P),
    CO(IndexOrder.O);

    private final IndexOrder mIndexOrder;

    UnaryOrder(final IndexOrder theIndexOrder) {
        mIndexOrder = theIndexOrder;
    }

    /**
     * @return the index order this native order stands for
     */
    public IndexOrder indexOrder() {
        return mIndexOrder;
    }

    /**
     * @return whether the elements are sorted by context first
     */
    public boolean isContextFirst() {
        return name().charAt(0) == 'C';
    }

    /**
     * @return the order in which the index keeps its elements
     */
    public Comparator<UnaryCount> comparator() {
        return IndexComparators.Unary.get(mIndexOrder);
    }
}
