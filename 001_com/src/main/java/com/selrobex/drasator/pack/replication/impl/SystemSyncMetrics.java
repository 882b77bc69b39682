/*
 * Holds sync metrics for a set of databases and answers questions across them: totals, per-action
 * totals, which databases are running, and which database most recently succeeded or failed at a
 * given action. DbSyncMetrics summarizes one database from its per-action ActionMetrics and takes
 * its last-sync fields from the action with the latest start time. The overall attempt and failure
 * totals are summed once in the constructor, while every other query walks the map each time it is
 * called.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.pack.replication.SyncStrategy.SyncAction;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class SystemSyncMetrics {
    private final long totalSyncAttempts;
    private final long totalSyncFailures;
    private final long totalSyncChecks;
    private final Map<String, DbSyncMetrics> dbMetrics;

    public static SystemSyncMetrics empty() {
        return new SystemSyncMetrics(Collections.emptyMap(), 0);
    }

    /**
     * theSyncAttempts is stored as the sync check count; the attempt and failure totals come from
     * the databases, so two databases with 3 and 2 attempts give 5.
     */
    public SystemSyncMetrics(final Map<String, DbSyncMetrics> theDbMetrics, long theSyncAttempts) {
        this.dbMetrics = theDbMetrics;
        long attempts = 0;
        long failures = 0;
        for (DbSyncMetrics metrics : theDbMetrics.values()) {
            attempts+=metrics.getAttemptCount();
            failures+=metrics.getTotalFailureCount();
        }
        totalSyncAttempts = attempts;
        totalSyncFailures = failures;
        totalSyncChecks = theSyncAttempts;
    }

    /**
     * How many times has a sync check happened.
     */
    public long getTotalSyncChecks() {
        return totalSyncChecks;
    }

    /**
     * How many times a sync was done.
     */
    public long getTotalSyncAttempts() {
        return totalSyncAttempts;
    }

    /**
     * How many times a sync failed.
     */
    public long getTotalSyncFailures() {
        return totalSyncFailures;
    }

    /**
     * How many times a sync was done for the specified type.
     */
    public long getTotalSyncAttempts(final SyncAction theAction) {
        // Each DbSyncMetrics must hold an entry for theAction, since getAttemptCount(theAction)
        // reads it without a null check.
        long attempts = 0;
        for(DbSyncMetrics dbMets : dbMetrics.values()) {
            attempts += dbMets.getAttemptCount(theAction);
        }
        return attempts;
    }

    /**
     * How many times a sync failed for the specified type.
     */
    public long getTotalSyncFailures(final SyncAction theAction) {
        // Sums failure counts the same way, with the same need for an entry in each database.
        long attempts = 0;
        for(DbSyncMetrics dbMets : dbMetrics.values()) {
            attempts += dbMets.getFailureCount(theAction);
        }
        return attempts;
    }

    /**
     * What databases are currently being synchronized.
     */
    public Set<String> getCurrentlyRunningSyncs() {
        // The result is a new unmodifiable set, so later changes to the metrics do not alter it.
        Set<String> dbSet = new HashSet<>();
        for(Map.Entry<String, DbSyncMetrics> metrics : dbMetrics.entrySet()) {
            if (metrics.getValue().isRunning()) {
                dbSet.add(metrics.getKey());
            }
        }
        return Collections.unmodifiableSet(dbSet);
    }

    public Optional<DbSyncMetrics> getDetails(final String dbName) {
        // An unknown database name gives an empty Optional rather than null.
        return Optional.ofNullable(dbMetrics.get(dbName));
    }

    public Optional<Pair<String, ActionMetrics>> getLastSuccessful(final SyncAction theSync) {
        ActionMetrics metrics = null;
        // -Long.MAX_VALUE is below any real start time, so the first successful entry always
        // replaces it; a later entry must start strictly later to win, so ties keep the earlier
        // one in map iteration order.
        long lastStartTime = -Long.MAX_VALUE;
        String db = null;
        for(Map.Entry<String, DbSyncMetrics> metric : dbMetrics.entrySet()) {
            ActionMetrics aActionMetrics = metric.getValue().getActionMetrics(theSync);
            if (aActionMetrics.isLastSyncSuccess) {
                if (aActionMetrics.lastSyncStartTime > lastStartTime) {
                    lastStartTime = aActionMetrics.lastSyncStartTime;
                    metrics = aActionMetrics;
                    db = metric.getKey();
                }
            }
        }
        // If no database's last run of this action succeeded, metrics stays null and the result is
        // empty.
        if (metrics == null) {
            return Optional.empty();
        }
        return Optional.of(Pair.create(db, metrics));
    }

    public Optional<Pair<String, ActionMetrics>> getLastFailed(final SyncAction theSync) {
        // Mirrors getLastSuccessful, but selects entries whose last run of the action failed.
        ActionMetrics metrics = null;
        long lastStartTime = -Long.MAX_VALUE;
        String db = null;
        for(Map.Entry<String, DbSyncMetrics> metric : dbMetrics.entrySet()) {
            ActionMetrics aActionMetrics = metric.getValue().getActionMetrics(theSync);
            if (!aActionMetrics.isLastSyncSuccess) {
                if (aActionMetrics.lastSyncStartTime > lastStartTime) {
                    lastStartTime = aActionMetrics.lastSyncStartTime;
                    metrics = aActionMetrics;
                    db = metric.getKey();
                }
            }
        }
        if (metrics == null) {
            return Optional.empty();
        }
        return Optional.of(Pair.create(db, metrics));
    }

    /**
     * When SyncMetricsCollector builds it, the details map is a live view, so the per-action
     * queries below see current values while the summary fields stay fixed at construction.
     */
    public static class DbSyncMetrics {

        private final long lastSyncStartTime;
        private final long lastSyncEndTime;
        private final boolean isLastSyncSuccess;
        private final SyncAction lastActionType;
        private final Map<SyncAction, ActionMetrics> details;

        public DbSyncMetrics(final Map<SyncAction, ActionMetrics> theDetails) {
            details = theDetails;
            // Keeps the entry with the largest lastSyncStartTime; the strict comparison means
            // ties keep the first. With an empty map the fields stay -Long.MAX_VALUE, 0, false and
            // NOOP.
            long lStart = -Long.MAX_VALUE;
            long lEnd = 0;
            boolean isSuccess = false;
            SyncAction action = SyncAction.NOOP;
            for(Map.Entry<SyncAction, ActionMetrics> detail : theDetails.entrySet()) {
                ActionMetrics det =  detail.getValue();
                // For example, NOOP started at 1000 and DROP started at 2000 give lastActionType
                // DROP, with DROP's end time and success flag.
                if (det.lastSyncStartTime > lStart) {
                    lStart = det.lastSyncStartTime;
                    lEnd = det.lastSyncEndTime;
                    isSuccess = det.isLastSyncSuccess;
                    action= detail.getKey();
                }
            }
            lastSyncStartTime = lStart;
            lastSyncEndTime = lEnd;
            isLastSyncSuccess = isSuccess;
            lastActionType = action;
        }

        public long getLastSyncStartTime() {
            return lastSyncStartTime;
        }

        public long getLastSyncEndTime() {
            return lastSyncEndTime;
        }

        public boolean isLastSyncSuccess() {
            return isLastSyncSuccess;
        }

        /**
         * This is the action type that was done for our last start time!
         */
        public SyncAction getLastActionType() {
            return lastActionType;
        }

        /**
         * Totals across every action present in the map.
         */
        public long getAttemptCount() {
            long totalAttempts = 0;
            for(final ActionMetrics detail : details.values()) {
                totalAttempts += detail.attemptCount;
            }
            return totalAttempts;
        }

        public long getTotalFailureCount() {
            long totalFailures = 0;
            for(final ActionMetrics detail : details.values()) {
                totalFailures += detail.failureCount;
            }
            return totalFailures;
        }

        /**
         * A negative end time marks an action as running, since syncStarted sets it to -1; one
         * running action is enough to make the database count as running.
         */
        public boolean isRunning() {
            for(ActionMetrics metrics : details.values()) {
                if (metrics.lastSyncEndTime<0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Reading an action missing from the map throws NullPointerException, because get returns
         * null.
         */
        public long getAttemptCount(final SyncAction theAction) {
            return details.get(theAction).attemptCount;
        }

        public long getFailureCount(final SyncAction theAction) {
            return details.get(theAction).failureCount;
        }

        /**
         * Returns null for an action not in the map; getLastSuccessful and getLastFailed
         * dereference the result directly.
         */
        public ActionMetrics getActionMetrics(final SyncAction theSync) {
            return details.get(theSync);
        }

    }

    /**
     * An immutable snapshot of one action's counters; the two counts are package-private so this
     * file's sums can read them, and the outer class reads the private fields as well.
     */
    public static class ActionMetrics {
        private final long lastSyncStartTime;
        private final long lastSyncEndTime;
        private final boolean isLastSyncSuccess;
        final long attemptCount;
        final long failureCount;

        public ActionMetrics(final long theLastSyncStartTime,
                             final long theLastSyncEndTime,
                             final boolean theIsLastSyncSuccess,
                             final long theAttemptCount,
                             final long theFailureCount) {
            lastSyncStartTime = theLastSyncStartTime;
            lastSyncEndTime = theLastSyncEndTime;
            isLastSyncSuccess = theIsLastSyncSuccess;
            attemptCount = theAttemptCount;
            failureCount = theFailureCount;
        }

        /**
         * Treats the start time as epoch milliseconds; an action that has never started has start
         * time 0.
         */
        public Date getStartTime() {
            return new Date(lastSyncStartTime);
        }
    }
}
