/*
 * Unary count index view for the MVCC layer: it reuses NativeCountIndex for reading under a given
 * transaction and takes its ordering from the native UnaryOrder.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryIndex;
import com.drasator.starrocks.index.UnaryOrder;

import java.util.Comparator;

public class NativeUnaryIndex extends NativeCountIndex<UnaryCount> implements UnaryIndex {

    private final UnaryOrder mNativeOrder;

    NativeUnaryIndex(Txn theReadingTxn, com.drasator.starrocks.index.NativeCountIndex<UnaryCount> theIdx, IndexOrder theIndexOrder, UnaryOrder theNativeOrder) {
        super(theReadingTxn, theIdx, theIndexOrder);
        mNativeOrder = theNativeOrder;
    }

    @Override
    public Comparator<UnaryCount> comparator() {
        // Sorting follows the native order passed at construction, not theIndexOrder handed to the
        // superclass.
        return mNativeOrder.comparator();
    }
}
