/*
 * Runs flushes of transaction caches one at a time, in the order they began. register creates a
 * PropertySetter for a cache and tells it about every cache currently flushing. beginFlush moves a
 * cache from registered to flushing, tells every still-registered setter about it and queues it.
 * call runs on a worker and takes queued caches in order, flushing each inside its own
 * begin/commit and completing its future. finish queues a stop marker that ends call once the
 * caches queued before it have been processed.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sequential cache manager implementation
 */
public class SequentialCacheManager implements TransationCacheManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SequentialCacheManager.class);
    /**
     * Factory for property setters
     */
    private final PropertySetterFactory<? extends CacheAwarePropertySetter> mSetterFactory;
    /**
     * Registered, but not flushed left caches
     */
    private final Map<RDFPropertyGraphCache, CacheData> mRegisteredCaches;
    /**
     * Flushed, but not ended flush caches
     */
    private final Map<RDFPropertyGraphCache, CacheData> mFlushingCaches;
    /**
     * Queue of caches waiting to be flushed
     */
    private final LinkedBlockingDeque<Pair<RDFPropertyGraphCache, CacheData>> mToFlush;
    /**
     * Flag to control finish of the sequential manager
     */
    private volatile boolean mDone = false;
    /**
     * The command to stop
     */
    private final Pair<RDFPropertyGraphCache, CacheData> POISON = Pair.create(null, null);
    /**
     * Mega read write lock for registering, un-registering and flushing caches
     */
    private final ReadWriteLock mLock;

    /**
     * Creates a new sequential cache manager
     *
     * @param theSetterFactory the factory to create new property setter
     */
    public SequentialCacheManager(PropertySetterFactory<? extends CacheAwarePropertySetter> theSetterFactory) {
        // The registered map is concurrent because register writes it under the shared read lock
        // and unregister uses no lock. The flushing map is a plain HashMap because it is only
        // changed under the write lock.
        mSetterFactory = theSetterFactory;
        mRegisteredCaches = Maps.newConcurrentMap();
        mFlushingCaches = Maps.newHashMap();
        mToFlush = Queues.newLinkedBlockingDeque();
        mLock = new ReentrantReadWriteLock();
    }

    /**
     * Holding the read lock lets several registrations run together while shutting out beginFlush
     * and endFlush. Each new setter therefore sees a consistent set of flushing caches.
     */
    @Override
    public void register(final RDFPropertyGraphCache theCache) {
        if (mDone) {
            return;
        }
        Lock aLock = mLock.readLock();
        aLock.lock();
        LOGGER.trace("Registering new cache {}", theCache);
        CacheAwarePropertySetter aSetter = mSetterFactory.create();
        for (RDFPropertyGraphCache aPriorCache : mFlushingCaches.keySet()) {
            aSetter.flushedBefore(aPriorCache);
        }
        mRegisteredCaches.put(theCache, new CacheData(aSetter));
        aLock.unlock();
    }

    @Override
    public void unregister(final RDFPropertyGraphCache theCache) {
        LOGGER.trace("Unregistering cache {}", theCache);
        // Once a cache is unregistered, a later beginFlush for it finds no data and completes with
        // null.
        mRegisteredCaches.remove(theCache);
    }

    /**
     * The future completes with null, not a FlushResult, when the manager has finished or the
     * cache is not registered; otherwise the worker completes it after the flush.
     */
    @Override
    public Future<FlushResult> beginFlush(final RDFPropertyGraphCache theCache) {
        final SettableFuture<FlushResult> aResult = SettableFuture.create();

        if (mDone) {
            LOGGER.warn("Trying to flush a cache after the cache manager had finished");
            aResult.set(null);
            return aResult;
        }
        Lock aWriteLock = mLock.writeLock();
        aWriteLock.lock();
        // mDone is checked again under the lock because finish may have set it between the first
        // check and taking the lock.
        CacheData aData = mDone ? null : mRegisteredCaches.remove(theCache);

        if (aData != null) {
            LOGGER.trace("Cache {} begins to flush and enters the flush queue", theCache);
            // since new cache will be registered under readlock next time all currently waiting caches will get changes from this cache
            for (CacheData aOtherCacheData : mRegisteredCaches.values()) {
                aOtherCacheData.mSetter.flushedBefore(theCache);
            }
            // The future is stored before the cache is queued, so the worker always finds it set.
            aData.mFlushResult = aResult;
            mFlushingCaches.put(theCache, aData);
            mToFlush.addLast(Pair.create(theCache, aData));
        } else {
            LOGGER.info("Trying to flush an unregistered cache or connection is null");
            aResult.set(null);
        }
        aWriteLock.unlock();
        return aResult;
    }

    @Override
    public void endFlush(final RDFPropertyGraphCache theCache) {
        Lock aWriteLock = mLock.writeLock();
        aWriteLock.lock();
        mFlushingCaches.remove(theCache);
        LOGGER.trace("Cache {} reported end of flush, left the flush queue", theCache);
        aWriteLock.unlock();
    }

    @Override
    public Void call() throws Exception {
        LOGGER.trace("Sequential cache manager started");
        for (; ; ) {
            // take blocks until an entry arrives, and entries leave in the order beginFlush added
            // them, which keeps flushes sequential.
            final Pair<RDFPropertyGraphCache, CacheData> aNextPair = mToFlush.take();
            // Compared by reference, so only the marker that finish added stops the loop.
            if (aNextPair == POISON) {
                LOGGER.trace("Sequential cache manager finished");
                return null;
            } else {
                final RDFPropertyGraphCache aCache = aNextPair.first;
                LOGGER.trace("Flushing cache {}", aCache);
                final CacheData aCacheData = aNextPair.second;
                Connection aFlushConnection = null;
                try {
                    aFlushConnection = aCache.connection();
                    aFlushConnection.begin();
                    aCache.flush(aFlushConnection, aCacheData.mSetter);
                    aFlushConnection.commit();
                    aCacheData.mFlushResult.set(new FlushResult(null));
                } catch (Throwable e) {
                    LOGGER.error("Exception during flushing cache " + aNextPair.first, e);
                    // Rollback is tried only if a connection was obtained and is still open. A
                    // rollback error is logged and not rethrown, so the failure result below is
                    // still set.
                    if (aFlushConnection != null && aFlushConnection.isOpen()) {
                        try {
                            aFlushConnection.rollback();
                        } catch (Throwable aRollbackError) {
                            LOGGER.error("Exception during rollback of cache " + aNextPair.first, aRollbackError);
                        }
                    }
                    aCacheData.mFlushResult.set(new FlushResult(new DrasatorException(e)));
                }
            }
        }
    }

    /**
     * The write lock keeps finish from running in the middle of beginFlush. No new cache is queued
     * after the marker, and call stops once it reaches the marker.
     */
    @Override
    public void finish() {
        Lock aWriteLock = mLock.writeLock();
        aWriteLock.lock();
        mDone = true;
        mToFlush.add(POISON);
        aWriteLock.unlock();
    }

    /**
     * Factory for the transaction cache manager implementations
     *
     * @param theSetterFactory the factory to create new property setters
     * @return the factory creating sequential cache managers
     */
    public static TransactionCacheManagerFactory factory(PropertySetterFactory<? extends CacheAwarePropertySetter> theSetterFactory) {
        // Each use of the returned factory builds a separate manager that shares only the setter
        // factory.
        return () -> new SequentialCacheManager(theSetterFactory);
    }

    /**
     * Per-cache state: the setter made at registration, and the future set in beginFlush and
     * completed by the worker.
     */
    private static class CacheData {
        private final CacheAwarePropertySetter mSetter;
        private SettableFuture<FlushResult> mFlushResult;

        CacheData(final CacheAwarePropertySetter theSetter) {
            mSetter = theSetter;
        }
    }
}
