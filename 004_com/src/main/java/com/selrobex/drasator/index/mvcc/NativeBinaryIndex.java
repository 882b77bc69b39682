/*
 * Binary count index backed by the native index for one reading transaction. Counting and
 * iteration come from NativeCountIndex, while ordering comes from the native binary order given at
 * construction.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.IndexOrder;
import com.drasator.starrocks.index.BinaryOrder;

import java.util.Comparator;

public class NativeBinaryIndex extends NativeCountIndex<BinaryCount> implements BinaryIndex {
    private final BinaryOrder mNativeOrder;

    NativeBinaryIndex(Txn theReadingTxn, com.drasator.starrocks.index.NativeCountIndex<BinaryCount> theIdx, IndexOrder theIndexOrder, BinaryOrder theNativeOrder) {
        super(theReadingTxn, theIdx, theIndexOrder);
        mNativeOrder = theNativeOrder;
    }

    @Override
    public long count(BinaryCount theElement) {
        // Delegates to the native count for the reading transaction.
        return super.count(theElement);
    }

    @Override
    public Comparator<BinaryCount> comparator() {
        // Ordering is taken from the native binary order rather than from a shared comparator
        // table.
        return mNativeOrder.comparator();
    }
}
