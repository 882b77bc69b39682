package com.drasator.starrocks.index;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;

import java.util.Comparator;

/**
 * The sort orders of the native binary indexes, each the native counterpart of an {@link IndexOrder}
 * (the orders starting with C keep the context first). The native side knows an order by its ordinal.
 */
public enum BinaryOrder {
    SPC(IndexOrder.SPC),
    SOC(IndexOrder.SOC),
    PSC(IndexOrder.PSC),
    POC(IndexOrder.POC),
    OSC(IndexOrder.OSC),
    OPC(IndexOrder.OPC),
    CSP(IndexOrder.SP),
    CSO(IndexOrder.SO),
    CPS(IndexOrder.PS),
    CPO(IndexOrder.PO),
    COS(IndexOrder.OS),
    COP(IndexOrder.OP);

    private final IndexOrder mIndexOrder;

    BinaryOrder(final IndexOrder theIndexOrder) {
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
    public Comparator<BinaryCount> comparator() {
        return IndexComparators.Binary.get(mIndexOrder);
    }
}
