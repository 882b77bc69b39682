package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryIndex;
import com.drasator.starrocks.index.UnaryOrder;

import java.util.Comparator;

/**
 * Counting and reading come from NativeCountIndex. This class only adds the comparator for its
 * unary order.
 */
public class NativeUnaryIndex extends NativeCountIndex<UnaryCount> implements UnaryIndex {

    private final UnaryOrder mNativeOrder;

    NativeUnaryIndex(final Txn theReadingTxn,
                     final com.drasator.starrocks.index.NativeCountIndex<UnaryCount> theIdx,
                     final IndexOrder theIndexOrder,
                     final UnaryOrder theNativeOrder,
                     final String theName,
                     final CancellationManager theCancellationManager) {
        super(theReadingTxn,
              theIdx,
              theIndexOrder,
              theName,
              theCancellationManager);

        mNativeOrder = theNativeOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparator<UnaryCount> comparator() {
        // Uses the native unary order, e.g. CS for S, not the IndexOrder passed to the parent.
        return mNativeOrder.comparator();
    }
}
