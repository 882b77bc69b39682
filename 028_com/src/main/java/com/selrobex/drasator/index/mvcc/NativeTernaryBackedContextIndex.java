package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.ManagesCache;
import com.selrobex.drasator.index.TernaryBackedContextIndex;

import java.io.IOException;

/**
 * Caches the single-context answer per reading transaction, so the ternary scan in the parent runs
 * only when the cache holds nothing for that transaction.
 */
public class NativeTernaryBackedContextIndex extends TernaryBackedContextIndex implements ManagesCache {

    private final Txn readingTxn;
    private final MvccValueCache<Long> singleContextCache;

    NativeTernaryBackedContextIndex(final NativeTernaryIndex theTernaryIndex,
                                    final MvccValueCache<Long> theSingleContextCache,
                                    final Txn theTxn) {
        super(theTernaryIndex);
        readingTxn = theTxn;
        singleContextCache = theSingleContextCache;
    }

    @Override
    public long getSingleContext() {
        try {
            final Long ctx = singleContextCache.get(readingTxn);
            // A null value means nothing is cached for this transaction. The answer is computed
            // and stored for the next call.
            if(ctx != null) {
                return ctx.longValue();
            }
            else {
                final long dirCtx = super.getSingleContext();
                singleContextCache.set(readingTxn, dirCtx);
                return dirCtx;
            }
        }
        catch(IOException ioe) {
            throw new DrasatorException(ioe);
        }
    }

    @Override
    public void dirtyCache() {
        try {
            // Marks the cache dirty at the reading transaction. IOExceptions here and in
            // getSingleContext are rethrown as unchecked DrasatorException.
            singleContextCache.markDirtyPoint(readingTxn);
        }
        catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }
}
