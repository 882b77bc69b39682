/*
 * Context count index over the native index for one reading transaction. It adds single-context
 * detection, with the result cached per transaction in an MvccValueCache. dirtyCache marks that
 * cache for the transaction, and sum reads the native size directly. I/O failures surface as
 * unchecked DrasatorException.
 */
package com.selrobex.drasator.index.mvcc;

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

    /**
     * Shared value cache keyed by transaction, holding the single context or -2.
     */
    private final MvccValueCache<Long> singleContextCache;

    public NativeContextIndex(Txn theTxn, com.drasator.starrocks.index.NativeCountIndex<ContextCount> theNativeIndex, MvccValueCache<Long> theSingleContextCache) {
        super(theTxn, theNativeIndex, IndexOrder.C);
        singleContextCache = theSingleContextCache;
    }

    @Override
    public long getSingleContext() {
        try {
            // A cached value for this transaction is returned directly; null means it has not been
            // computed yet.
            Long ctx = singleContextCache.get(readingTxn);
            if (ctx != null) {
                return ctx;
            }

            final long dirCtx;
            // Reads at most two entries. For example, entries {7} give 7, entries {7, 9} give -2,
            // and no entries give -2. The reader is closed by try-with-resources.
            try (NativeReader<ContextCount> aReader = idx.newReader(readingTxn)) {

                if (aReader.hasNext()) {
                    ContextCount aNext = aReader.next();
                    // check if there's only one value
                    if (!aReader.hasNext()) {
                        dirCtx = aNext.getContext();
                    } else {
                        dirCtx = -2;
                    }
                } else {
                    dirCtx = -2;
                }
            }
            // -2 is cached as well, so repeated calls skip the scan.
            singleContextCache.set(readingTxn, dirCtx);

            return dirCtx;
        } catch (IOException ioe) {
            throw new DrasatorException(ioe);
        }
    }

    @Override
    public void dirtyCache() {
        try {
            // Marks a dirty point for this transaction in the value cache.
            singleContextCache.markDirtyPoint(readingTxn);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    @Override
    public Comparator<ContextCount> comparator() {
        // Contexts are ordered by the shared context comparator.
        return IndexComparators.Contexts.get();
    }

    /**
     * Uses the native index size for the reading transaction rather than adding up entry counts.
     * I/O failures surface as unchecked DrasatorException.
     */
    @Override
    public long sum() {
        try {
            return idx.size(readingTxn);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }
}
