/*
 * Writes trace-level lock lifecycle events to a logger named lock. plus the given name, so the
 * name writes gives the logger lock.writes. Every method does nothing unless trace is enabled on
 * that logger.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.ClusterSyncFlags;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockTracker {
    private final Logger mLogger;

    public LockTracker(final String theName) {
        mLogger = LoggerFactory.getLogger("lock." + theName);
    }

    public void logLockAcquisitionEntered() {
        if (mLogger.isTraceEnabled()) {
            // When the cluster flag is on, an unthrown exception is logged so the trace includes
            // the caller's stack at acquisition start; release uses the same switch.
            if (ClusterSyncFlags.logLockAcquisitionTraces()) {
                mLogger.trace("", new StackTracer("Acquisition Begin"));
            } else {
                mLogger.trace("acquisition began");
            }
        }
    }

    public void logLockAcquired() {
        if (mLogger.isTraceEnabled()) {
            mLogger.trace("Acquired");
        }
    }

    public void logLockReleased() {
        if (mLogger.isTraceEnabled()) {
            if (ClusterSyncFlags.logLockAcquisitionTraces()) {
                mLogger.trace("", new StackTracer("released"));
            } else {
                mLogger.trace("released");
            }
        }
    }

    public void logLockAcquisitionTimeout(final long theTime, final TimeUnit theUnit) {
        if (mLogger.isTraceEnabled()) {
            mLogger.trace("Acquisition timed out after {} {}", theTime, theUnit);
        }
    }

    /**
     * Exists only to capture a stack trace at construction for logging; it is never thrown.
     */
    private static class StackTracer extends RuntimeException {
        private StackTracer(final String theMessage) {
            super(theMessage);
        }
    }
}
