/*
 * Binary count index that reads through a native count index at one transaction's snapshot.
 * Counting is inherited unchanged, and ordering comes from the native binary order given at
 * construction.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.IndexOrder;
import com.drasator.starrocks.index.BinaryOrder;

import java.util.Comparator;

public class NativeBinaryIndex extends NativeCountIndex<BinaryCount> implements BinaryIndex {

    private final BinaryOrder mNativeOrder;

    NativeBinaryIndex(Txn theReadingTxn, com.drasator.starrocks.index.NativeCountIndex<BinaryCount> theIdx, IndexOrder theIndexOrder, BinaryOrder theNativeOrder, String theName, CancellationManager theCancellationManager) {
        super(theReadingTxn, theIdx, theIndexOrder, theName, theCancellationManager);
        mNativeOrder = theNativeOrder;
    }

    @Override
    public long count(BinaryCount theElement) {
        return super.count(theElement);
    }

    @Override
    public Comparator<BinaryCount> comparator() {
        // Must match the native order, since the skipping iterator compares elements with this
        // comparator.
        return mNativeOrder.comparator();
    }
}
