package com.drasator.starrocks.index;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;

import java.util.Comparator;

/**
 * The sort orders of the native ternary indexes, each the native counterpart of an {@link IndexOrder}
 * (the orders starting with C keep the context first). The native side knows an order by its ordinal.
 */
public enum TernaryOrder {
    SPOC(IndexOrder.SPOC),
    SOPC(IndexOrder.SOPC),
    PSOC(IndexOrder.PSOC),
    POSC(IndexOrder.POSC),
    OSPC(IndexOrder.OSPC),
    OPSC(IndexOrder.OPSC),
    CSPO(IndexOrder.SPO),
    CSOP(IndexOrder.SOP),
    CPSO(IndexOrder.PSO),
    CPOS(IndexOrder.POS),
    COSP(IndexOrder.OSP),
    COPS(IndexOrder.OPS);

    private final IndexOrder mIndexOrder;

    TernaryOrder(final IndexOrder theIndexOrder) {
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
    public Comparator<Quad> comparator() {
        return IndexComparators.Quads.get(mIndexOrder);
    }
}
