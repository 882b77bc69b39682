/*
 * Gathers per-database, per-action sync counts and timings plus a global count of sync checks, and
 * turns them into a SystemSyncMetrics on request. Callers report a start, then a finish or
 * failure, for a database and action. Each database gets its own DatabaseCollector the first time
 * it is mentioned, and a finished DROP deletes that database's history. Updates on one database
 * are serialized by its collector's lock, while different databases update independently through
 * the concurrent map.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.SyncStrategy.SyncAction;
import com.google.common.collect.Maps;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncMetricsCollector {

    private final Map<String, DatabaseCollector> dbCollectors = new ConcurrentHashMap<>();
    private volatile long mSyncCheckCount = 0;

    /**
     * Maps.transformValues gives a live view, so per-database details are recomputed whenever the
     * map is read, while the totals are fixed when SystemSyncMetrics is constructed.
     */
    SystemSyncMetrics metrics() {
        return new SystemSyncMetrics(Maps.transformValues(dbCollectors, p -> p.asMetrics()), mSyncCheckCount);
    }

    void syncStarted(final String dbName, final SyncAction syncType) {
        DatabaseCollector collector = getCollector(dbName);
        collector.syncStarted(syncType);
    }

    /**
     * Synchronized because ++ on a volatile long is not atomic; the volatile field lets metrics()
     * read the count without the lock.
     */
    synchronized void syncCheck() {
        mSyncCheckCount++;
    }

    void syncFinished(final String dbName, final SyncAction syncType) {
        // DROP discards the collector, so a dropped database disappears from the metrics; NOOP
        // records no end time.
        switch(syncType) {
            case DROP:
                dbCollectors.remove(dbName);
                break;
            case NOOP:
                break;
            default:
                DatabaseCollector collector = getCollector(dbName);
                collector.syncFinished(syncType);
        }
    }

    void syncFailed(final String dbName, final SyncAction syncType) {
        getCollector(dbName).syncFailed(syncType);
    }

    private DatabaseCollector getCollector(final String dbName) {
        // The map is checked first and then putIfAbsent is used, so two threads racing on a new
        // database both end up with the same collector.
        DatabaseCollector collector = dbCollectors.get(dbName);
        if (collector == null) {
            collector = new DatabaseCollector();
            DatabaseCollector old = dbCollectors.putIfAbsent(dbName, collector);
            if (old!=null) { // In case another collector was registered first, use the original collector.
                collector=old;
            }
        }
        return collector;
    }

    /**
     * Has no locking of its own; its update methods are reached only through DatabaseCollector's
     * synchronized methods.
     */
    private static class ActionMetricsCollector {

        // Either sync is currently running or last sync time.
        private long lastSyncStartTime;
        // Less than 0 while a sync is running.
        private long lastSyncEndTime;
        private boolean lastSyncSuccess;
        private long attemptCount = 0;
        private long failureCount = 0;

        void syncStarted() {
            attemptCount++;
            lastSyncStartTime = System.currentTimeMillis();
            lastSyncEndTime = - 1; // Make sure we signal running.
            lastSyncSuccess = true; // Assume success until a failure is reported.
        }

        /**
         * Success is left as syncStarted set it, so a start followed by a finish reads as
         * successful, while a start then a failure gives failureCount 1 and success false.
         */
        void syncFinished() {
            lastSyncEndTime = System.currentTimeMillis();
        }
        
        void syncFailed() {
            failureCount++;
            lastSyncEndTime = System.currentTimeMillis();
            lastSyncSuccess = false;
        }

        /**
         * Not thread safe; values may be inconsistent if reporting and updating interleave.
         */
        private SystemSyncMetrics.ActionMetrics immutable() {
            return new SystemSyncMetrics.ActionMetrics(lastSyncStartTime,
                                                       lastSyncEndTime,
                                                       lastSyncSuccess,
                                                       attemptCount,
                                                       failureCount);
        }
    }
    private static class DatabaseCollector {
        private final EnumMap<SyncAction, ActionMetricsCollector> counters
                = new EnumMap<>(SyncAction.class);

        private DatabaseCollector() {
            // Every SyncAction is filled in up front, so counters.get never returns null.
            for(SyncAction action : SyncAction.values()) {
                counters.put(action, new ActionMetricsCollector());
            }
        }

        synchronized void syncStarted(final SyncAction syncType) {
            counters.get(syncType).syncStarted();
                }

        synchronized void syncFinished(final SyncAction theAction) {
            counters.get(theAction).syncFinished();
        }

        synchronized void syncFailed(final SyncAction theAction) {
            counters.get(theAction).syncFailed();
            }

        private SystemSyncMetrics.DbSyncMetrics asMetrics() {
            return new SystemSyncMetrics.DbSyncMetrics(Maps.transformValues(counters, input -> input.immutable()));
        }
    }
}
