/*
 * Context index backed by a native count index at order C and read at one transaction. Its
 * single-context answer is cached per transaction in an MvccValueCache. A cache miss scans the
 * index and stores the answer, and dirtyCache invalidates the cache from this transaction onward
 * so a later lookup recomputes it. IO failures surface as DrasatorException.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.ManagesCache;
import com.drasator.starrocks.index.NativeReader;

import java.io.IOException;
import java.util.Comparator;

public class NativeContextIndex extends NativeCountIndex<ContextCount> implements ContextIndex, ManagesCache {

    private final MvccValueCache<Long> singleContextCache;

    NativeContextIndex(Txn theTxn, com.drasator.starrocks.index.NativeCountIndex<ContextCount> theNativeIndex, MvccValueCache<Long> theSingleContextCache, String theName, CancellationManager theCancellationManager) {
        super(theTxn, theNativeIndex, IndexOrder.C, theName, theCancellationManager);
        singleContextCache = theSingleContextCache;
    }

    @Override
    public long getSingleContext() {
        try {
            // A cached value, including -2, is returned without touching the index.
            Long ctx = singleContextCache.get(readingTxn);
            if (ctx != null) {
               return ctx;
            }

            // no cached value for this txn, read it from the index
            long dirCtx;

            try (CancellationPoint aCancellationPoint = mCancellationManager.registerCancellationPoint("Reading from the database", mName);
                 NativeReader<ContextCount> aReader = idx.newReader(readingTxn, aCancellationPoint)) {

                // At most two entries are read: with only context 7 the answer is 7, and with
                // contexts 3 and 7 it is -2.
                if (aReader.hasNext()) {
                    aCancellationPoint.check();

                    final ContextCount aNext = aReader.next();
                    if (!aReader.hasNext()) {
                        // found the one and only
                        dirCtx = aNext.getContext();
                    } else {
                        // there are at least two, not worth going any further
                        dirCtx = -2L;
                    }
                } else {
                    // An empty index also has no single context.
                    dirCtx = -2L;
                }
            }
            // Stored for readingTxn so the next call on this snapshot skips the scan.
            singleContextCache.set(readingTxn, dirCtx);
            return dirCtx;

        } catch (IOException ioe) {
            throw new DrasatorException(ioe);
        }
    }

    @Override
    public void dirtyCache() {
        try {
            singleContextCache.markDirtyPoint(readingTxn);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    @Override
    public Comparator<ContextCount> comparator() {
        // Ordering is the shared context comparator rather than one from the native index.
        return IndexComparators.Contexts.get();
    }

    @Override
    public long sum() {
        try {
            // The sum is the native index size under readingTxn.
            return idx.size(readingTxn);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }
}
