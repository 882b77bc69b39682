/*
 * A transaction that collects a thread's graph changes in a per-thread RDFPropertyGraphCache and
 * flushes it through the TransationCacheManager on commit. open, readWrite and usedGraph each
 * create or reopen the thread's cache and register it with the manager. Commit asks the manager to
 * flush, waits for the result, then closes the cache. Rollback closes the cache and rolls back the
 * thread's connection if one is open. The in-transaction flag is cleared after commit, rollback
 * and close, so the next use starts a new transaction.
 */
package com.selrobex.drasator.gremlin.structure.tx;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.cache.CachedRDFPropertyGraph;
import com.selrobex.drasator.graph.cache.CachedRDFPropertyGraphImpl;
import com.selrobex.drasator.graph.cache.FlushResult;
import com.selrobex.drasator.graph.cache.RDFPropertyGraphCache;
import com.selrobex.drasator.graph.cache.RDFPropertyGraphCacheImpl;
import com.selrobex.drasator.graph.cache.TransationCacheManager;
import com.selrobex.drasator.graph.impl.BaseRDFPropertyGraph;
import com.selrobex.drasator.graph.util.Pawprints;
import com.selrobex.drasator.gremlin.structure.DrasatorGraph;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.util.AbstractTransaction;

/**
 * A Drasator Transaction that collects changes in a graph cache and flushes
 * the cache on commit.
 */
public final class CachedDrasatorTransaction extends AbstractDrasatorTransaction {

    /**
     * A default for the cache size; the limit actually in use is the one passed to the
     * constructor.
     */
    public static final int DEFAULT_CACHE_SIZE = 50_000;

    private final ThreadLocal<RDFPropertyGraphCache> mCache = ThreadLocal.withInitial(() -> null);

    private final TransationCacheManager mCacheManager;

    private final BaseRDFPropertyGraph mBaseRDFPropertyGraph;

    /**
     * The vertex limit given to each CachedRDFPropertyGraphImpl this transaction builds.
     */
    private final int mMaxCachedVertices;

    public CachedDrasatorTransaction(DrasatorGraph theGraph,
                              TransationCacheManager theCacheManager,
                              BaseRDFPropertyGraph theOriginalRDFGraph,
                              int theCacheSize) {
        super(theGraph);
        mCacheManager = theCacheManager;
        mBaseRDFPropertyGraph = theOriginalRDFGraph;
        mMaxCachedVertices = theCacheSize;
    }

    @Override
    protected void doOpen() {
        // Opening twice on one thread throws. The finally marks the transaction open even when
        // registering the cache fails.
        if (isOpen()) {
            throw Transaction.Exceptions.transactionAlreadyOpen();
        }
        try {
            registerCache();
        } finally {
            mInTransaction.set(true);
        }
    }

    @Override
    protected void doCommit() throws AbstractTransaction.TransactionException {
        try {
            // Flushes only when this thread has a cache and an open transaction, so committing
            // with no cache does nothing. A DrasatorException is only logged or rethrown. Any other
            // failure rolls back first.
            if (mCache.get() != null && isOpen()) {
                flushCache();
            }
        } catch (DrasatorException e) {
            Pawprints.logOrThrow("Error trying to commit Transaction", e);
        } catch (Exception e) {
            // Rollback runs before the error is reported, so the cache is closed and the
            // connection rolled back even if logOrThrow then throws.
            rollback();
            Pawprints.logOrThrow("Error trying to flush the graph cache", e);
        }
    }

    @Override
    protected void doRollback() throws AbstractTransaction.TransactionException {
        // The cache is closed but not unregistered here. A later registerCache finds it closed,
        // reopens it and registers it again.
        if (mCache.get() != null) {
            mCache.get().close();
        }
        try {
            if (mThreadLocalConns.get() != null && mThreadLocalConns.get().isOpen()) {
                mThreadLocalConns.get().rollback();
            }
        } catch (DrasatorException e) {
            Pawprints.logOrThrow("Error trying to rollback Transaction", e);
        } finally {
            mInTransaction.set(false);
        }
    }

    /**
     * Handles three cases. With no cache on this thread, it builds one over the base graph with
     * the vertex limit and registers it. A closed cache is reopened and registered again. An open
     * cache is left as is, so repeated calls do not register it twice.
     */
    private void registerCache() {
        RDFPropertyGraphCache aCache = mCache.get();
        if (aCache == null) {
            CachedRDFPropertyGraph aCachedGraph = new CachedRDFPropertyGraphImpl(mBaseRDFPropertyGraph, mMaxCachedVertices);
            aCache = new RDFPropertyGraphCacheImpl(aCachedGraph, mBaseRDFPropertyGraph, mCacheManager);
            mCache.set(aCache);
            mCacheManager.register(aCache);
        }
        else if (aCache.isClosed()) {
            aCache.open();
            mCacheManager.register(aCache);
        }
    }

    private void flushCache() throws DrasatorException, InterruptedException, ExecutionException {
        RDFPropertyGraphCache aCache = mCache.get();
        Throwable aFailure = null;
        try {
            Objects.requireNonNull(aCache);
            // Dont try the flush on an empty cache
            if (aCache.isEmpty()) {
                // The empty cache is unregistered and removed from this thread, and the finally
                // block below still closes it. The next registerCache will then build a new cache.
                mCacheManager.unregister(aCache);
                mCache.set(null);
                return;
            }
            Future<FlushResult> aFlushFuture = mCacheManager.beginFlush(aCache);
            // Blocks this thread until the manager's flush completes. An interruption or a failed
            // future comes back as InterruptedException or ExecutionException, which doCommit
            // answers with a rollback.
            FlushResult aFlushResult = aFlushFuture.get();
            // A null result counts as success here; the finally still closes the cache.
            if (aFlushResult == null) {
                return;
            }
            if (!aFlushResult.isSuccessful()) {
                // The flush's own exception is rethrown and recorded as the failure by the catch
                // below.
                throw aFlushResult.getException();
            }
        } catch (Throwable e) {
            aFailure = e;
            throw e;
        } finally {
            // The cache is closed on every path. After a failure, any close error is added as
            // suppressed, so the flush error is the one that reaches doCommit.
            if (aCache != null) {
                if (aFailure != null) {
                    // keep the original failure, attach any close error to it
                    try {
                        aCache.close();
                    } catch (Throwable aCloseError) {
                        aFailure.addSuppressed(aCloseError);
                    }
                }
                else {
                    aCache.close();
                }
            }
        }
    }

    @Override
    public boolean isOpen() {
        return mInTransaction.get();
    }

    public CachedRDFPropertyGraph usedGraph() {
        // Makes sure this thread has an open, registered cache before returning its graph, so this
        // works even without an explicit open.
        registerCache();
        return mCache.get().getGraph();
    }

    @Override
    public void close() {
        super.close();
        // super.close runs first. The flag and the cache are then dealt with, and the cache is
        // closed without being unregistered.
        mInTransaction.set(false);
        if (mCache.get() != null) {
            mCache.get().close();
        }
    }

    @Override
    public void readWrite() {
        super.readWrite();
        // Opens if needed, then registers the cache, which does nothing when an open cache is
        // already in place.
        if (!isOpen()) open();
        registerCache();
    }

    @Override
    public void commit() {
        super.commit();
        // doCommit never clears the flag itself, so it is cleared here after every commit that
        // returns.
        mInTransaction.set(false);
    }

    @Override
    public void rollback() {
        super.rollback();
        mInTransaction.set(false);
    }

}
