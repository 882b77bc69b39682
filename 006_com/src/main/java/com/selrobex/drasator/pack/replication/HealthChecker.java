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
 * This is a failure detector that a particular node executes that identifies whether the
 * node is healthy or not.
 *
 */
public final class HealthChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(HealthChecker.class);

	/**
	 * Wait before the first check after scheduling.
	 */
	private static final long DELAY = TimeUnit.SECONDS.toMillis(1);

	private final long mCheckInterval;

	private final ClusterState mClusterState;

	private volatile boolean isNodeRunning = false;

	public HealthChecker(ClusterState theClusterState, DrasatorConfiguration theDrasatorConfiguration) throws Exception {
		mClusterState = theClusterState;
		// Defaults to 5 minutes. The test cluster sets it to 2 seconds.
		mCheckInterval = theDrasatorConfiguration.getPropertyAsLong("health.check.interval",
		                                                           TimeUnit.MINUTES.toMillis(5));

		// Once this node is removed from the cluster, checks stop, but the task stays scheduled.
		mClusterState.registerListener(new RemoveListener() {
			@Override
			public void nodeRemoved() {
				stop();
			}
		});

		// Scheduled in the constructor, but each run returns at once until start() is called.
		DrasatorExecutor.scheduleAtFixedRate(new CheckTask(mClusterState), DELAY, mCheckInterval,
		                                    TimeUnit.MILLISECONDS);

		LOGGER.info("Starting health checker.  Check interval is {} ms", mCheckInterval);
	}

	public void start() {
		isNodeRunning = true;
	}

	public void stop() {
		isNodeRunning = false;
	}

	/**
	 * A separate class that actually executes the code for the health checker.
	 */
	private class CheckTask implements Runnable {

		final ClusterState mClusterState;

		final ExponentialBackoffRetry mRetryPolicyCoordinator;
		final ExponentialBackoffRetry mRetryPolicyParticipant;

		/**
		 * Up to 5 retries after the first attempt, so at most 6 pings per check.
		 */
		final int MAX_RETRIES = 5;

		final int BASE_SLEEP_TIME = 100;
		/**
		 * Constructs a check task and sets up the retry policies for the coordinator and participant
		 * @param theClusterState the cluster state to check
		 */
		CheckTask(final ClusterState theClusterState) {
			mClusterState = theClusterState;

			// participants back off with a slightly longer base sleep time than the coordinator
			mRetryPolicyCoordinator = new ExponentialBackoffRetry(BASE_SLEEP_TIME, MAX_RETRIES);
			mRetryPolicyParticipant = new ExponentialBackoffRetry(BASE_SLEEP_TIME+7, MAX_RETRIES);
		}

		@Override
		public void run() {

			if (!isNodeRunning) return;

			try {
				final ClusterNode aCoordinator = mClusterState.getCoordinator();

				// The coordinator pings every participant and removes any it cannot reach. A
				// participant pings only the coordinator and removes it if it is unreachable.
				if (aCoordinator.id().equals(mClusterState.getParticipantID())) {
					LOGGER.info("Coordinator checking health of participants");
					// I'm the master, so check the health of every participant
					for (ClusterNode aParticipant : mClusterState.getParticipants()) {
						// if we can't ping the node, remove it
						if (!isNodeUp(aParticipant)) {

							try {
								LOGGER.info("Removing {} since the coordinator is unable to reach it.", aParticipant.id());
								mClusterState.remove(aParticipant.id());
							}
							catch(Exception e) {
								LOGGER.error("There was an error removing the node", e);
							}
						}
					}
				}
				else {
					if (!isNodeUp(aCoordinator)) {
						// We cannot reach the coordinator, so trash the coordinator
						try {
							LOGGER.info("Removing the coordinator {} since {} is unable to reach it.", aCoordinator.id(), mClusterState.getParticipantID());
							mClusterState.remove(aCoordinator.id());
						}
						catch(Exception e) {
							LOGGER.error("There was an error removing the node", e);
						}
					}
				}
			}
			catch(Exception e) {
				// A failure to remove a node is only logged. Any other failure in a check is
				// also logged, and the next scheduled check still runs.
				LOGGER.error("There was an error during the health check", e);
			}
		}

		/**
		 * Returns true on the first successful ping. Ping failures never propagate; the node
		 * counts as down once the retry policy refuses another attempt. The policy chosen depends
		 * on whether this node is the coordinator.
		 */
		private boolean isNodeUp(ClusterNode theParticipant) throws Exception {

			final ExponentialBackoffRetry aPolicy = mClusterState.isCoordinator(mClusterState.getParticipantID())
			                                        ? mRetryPolicyCoordinator : mRetryPolicyParticipant;
			Stopwatch aStopWatch = Stopwatch.createStarted();

			int retries = 0;
			while(true) {
				try {
					LOGGER.debug("Pinging {}", theParticipant);
					theParticipant.ping();
					return true;
				}
				catch(Exception e) {
					if (!aPolicy.allowRetry(retries++, aStopWatch.elapsed(TimeUnit.MILLISECONDS), mSleeper)) {
						LOGGER.info("Pinging {} failed.", theParticipant);
						return false;
					}
				}
			}
		}

		/**
		 * Sleeps on the checking thread between ping attempts.
		 */
		private final RetrySleeper mSleeper = new RetrySleeper() {

			@Override
			public void sleepFor(long time, TimeUnit unit) throws InterruptedException {
				unit.sleep(time);
			}
		};

	}
}
