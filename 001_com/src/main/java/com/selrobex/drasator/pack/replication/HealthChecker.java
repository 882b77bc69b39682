/*
 * Runs periodic liveness checks between cluster nodes. The constructor schedules a CheckTask at a
 * fixed rate, but each run does nothing until start() sets the running flag, and stop() clears it
 * again; the cluster state's removal callback also calls stop(). On an active run, a node that is
 * the coordinator pings every participant and removes any that stay unreachable, while any other
 * node pings only the coordinator and removes it if unreachable. Pings are retried with
 * exponential backoff, sleeping on the thread that runs the check.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorExecutor;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.apache.curator.RetrySleeper;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically checks the health of the nodes. The coordinator performs health checks on the other nodes. The other nodes perform health checks on the coordinator.
 *
 */
public final class HealthChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(HealthChecker.class);

    private final long mCheckInterval;

    private final ClusterState mClusterState;

    /**
     * Written by start() and stop() on caller threads and read by the scheduled task, so it is
     * volatile. It starts false, which makes every scheduled run a no-op until start() is called.
     */
    private volatile boolean isNodeRunning = false;

    public HealthChecker(ClusterState theClusterState,
                         DrasatorConfiguration theDrasatorConfiguration) throws Exception {
        mClusterState = theClusterState;
        // If the property is absent, the interval defaults to 5 minutes, or 300000 ms.
        mCheckInterval = theDrasatorConfiguration.getPropertyAsLong("health.check.interval",
                TimeUnit.MINUTES.toMillis(5));

        // Removal only pauses checking. The schedule keeps firing, and each run returns at once
        // until start() is called again.
        mClusterState.registerListener(new RemoveListener() {
            @Override
            public void nodeRemoved() {
                stop();
            }
        });
        // The first run comes DELAY (1000 ms) after construction, then one every mCheckInterval
        // ms. DELAY is a static constant, so it is already set here even though it is declared
        // further down.
        DrasatorExecutor.scheduleAtFixedRate(new CheckTask(mClusterState),
                DELAY,
                mCheckInterval,
                TimeUnit.MILLISECONDS);

        LOGGER.info("Starting health checker.  Check interval is {} ms", mCheckInterval);
    }

    public void start() {
        isNodeRunning = true;
    }

    public void stop() {
        isNodeRunning = false;
    }

    private static final long DELAY = TimeUnit.SECONDS.toMillis(1);

    private class CheckTask implements Runnable {
        final ClusterState mClusterState;
        final ExponentialBackoffRetry mRetryPolicyCoordinator;
        final ExponentialBackoffRetry mRetryPolicyParticipant;
        final int MAX_RETRIES = 5;
        final int BASE_SLEEP_TIME = 100;

        CheckTask(ClusterState theClusterState) {
            mClusterState = theClusterState;
            mRetryPolicyCoordinator = new ExponentialBackoffRetry(BASE_SLEEP_TIME,
                    MAX_RETRIES);
            // Participants back off from a 107 ms base sleep, while the coordinator uses 100 ms;
            // both allow the same five retries.
            mRetryPolicyParticipant = new ExponentialBackoffRetry(BASE_SLEEP_TIME + 7,
                    MAX_RETRIES);
        }

        @Override
        public void run() {
            if (!isNodeRunning) {
                return;
            }

            try {
                ClusterNode aCoordinator = mClusterState.getCoordinator();
                // This node acts as coordinator only when the coordinator's id equals its own
                // participant id.
                if (aCoordinator.id().equals(mClusterState.getParticipantID())) {
                    LOGGER.info("Coordinator checking health of participants");
                    for (ClusterNode aParticipant : mClusterState.getParticipants()) {
                        if (!isNodeUp(aParticipant)) {
                            try {
                                LOGGER.info("Removing {} since the coordinator is unable to reach it.",
                                        aParticipant.id());
                                // A failed removal is logged, and the loop moves on to the
                                // remaining participants.
                                mClusterState.remove(aParticipant.id());
                            } catch (Exception e) {
                                LOGGER.error("There was an error removing the node", e);
                            }
                        }
                    }
                } else {
                    if (!isNodeUp(aCoordinator)) {
                        try {
                            LOGGER.info("Removing the coordinator {} since {} is unable to reach it.",
                                    aCoordinator.id(),
                                    mClusterState.getParticipantID());
                            mClusterState.remove(aCoordinator.id());
                        } catch (Exception e) {
                            LOGGER.error("There was an error removing the node", e);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure outside the removals, such as looking up the coordinator, is
                // logged and the check is tried again on the next run.
                LOGGER.error("There was an error checking the health of the nodes", e);
            }
        }

        private boolean isNodeUp(ClusterNode theParticipant) throws Exception {
            // The policy is chosen again on every call, so a node that has just become coordinator
            // switches policies.
            ExponentialBackoffRetry aPolicy = mClusterState.isCoordinator(mClusterState.getParticipantID()) ?
                    mRetryPolicyCoordinator : mRetryPolicyParticipant;

            Stopwatch aStopWatch = Stopwatch.createStarted();
            for (int retries = 0; ; ) {
                try {
                    LOGGER.debug("Pinging {}", theParticipant);
                    theParticipant.ping();
                    return true;
                } catch (Exception e) {
                    // Curator's ExponentialBackoffRetry allows a retry while the count is below
                    // MAX_RETRIES, sleeping through mSleeper before it returns. A node that never
                    // answers therefore gets 6 pings, the first plus 5 retries, before this
                    // returns false.
                    if (!aPolicy.allowRetry(retries++,aStopWatch.elapsed(TimeUnit.MILLISECONDS), mSleeper)) {
                        LOGGER.info("Pinging {} failed.", theParticipant);
                        return false;
                    }
                }
            }
        }

        private final RetrySleeper mSleeper = new RetrySleeper() {
            @Override
            public void sleepFor(long time, TimeUnit unit) throws InterruptedException {
                unit.sleep(time);
            }
        };
    }
}
