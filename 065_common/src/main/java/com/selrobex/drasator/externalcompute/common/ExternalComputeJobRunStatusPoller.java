/*
 * Waits for an external compute job run to finish by polling its status on a one-thread scheduler
 * at a fixed delay, while the caller blocks on a one-count latch. A JobStatusTask queries the
 * manager on each poll and writes into a JobStatus that it shares with the waiting thread. The
 * latch is released by a finished status (completed, error or cancelled), by a cancellation
 * request, or once errors pass the allowed retry count. getJobStatusBlocking then stops polling,
 * shuts the scheduler down and either returns the last status or throws. The scheduler is shut
 * down after each wait, so an instance supports one blocking call.
 */
package com.selrobex.drasator.externalcompute.common;

import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.ExternalComputeManager;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatusType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExternalComputeJobRunStatusPoller {

	/**
	 * Carries the result from the polling thread to the waiting thread. Each field is written
	 * before the latch counts down, so the waiting thread sees the value once await returns.
	 */
	private static class JobStatus {

		private ExternalComputeStatus externalComputeStatus;

		private Throwable error;

		/**
		 * Counts every failed poll in the run. A successful poll clears the error but not this
		 * count, so the limit applies to total failures, not consecutive ones.
		 */
		private final AtomicInteger retryCount = new AtomicInteger();

		private int allowedRetriesForErrors = 4;

		public void updateStatus(final ExternalComputeStatus externalComputeStatus) {
			this.externalComputeStatus = externalComputeStatus;
		}

		public void setAllowedRetriesForErrors(int theAllowedRetriesForErrors) {
			allowedRetriesForErrors = theAllowedRetriesForErrors;
		}

		/**
		 * This method is to mark status of external compute job run as done[Any one or combinations of - completed, error, cancelled]
		 * @param externalComputeStatus
		 */
		public void markStatusDone(final ExternalComputeStatus externalComputeStatus) {
			this.externalComputeStatus = externalComputeStatus;
			mCountDownLatch.countDown();
		}

		public ExternalComputeStatus getExternalComputeStatus() {
			return externalComputeStatus;
		}

		public Throwable getError() {
			return error;
		}

		/**
		 * With the default limit of 4, the first four errors only record the throwable and polling
		 * goes on. The fifth makes incrementAndGet return 5, which exceeds 4 and releases the
		 * waiter.
		 */
		public void setError(final Throwable theError) {
			this.error = theError;

			//Made a call to count down in case if the excise is retry enabled and it counts down only in case if retry count breached allowed limit
			if (retryCount.incrementAndGet() > allowedRetriesForErrors) {
				mCountDownLatch.countDown();
			}
		}

		/**
		 * Called after each successful poll, so an earlier transient failure does not make the
		 * waiter throw when the job later finishes.
		 */
		public void resetError(){
			this.error = null;
		}

		public CountDownLatch getCountDownLatch() {
			return mCountDownLatch;
		}

		private final CountDownLatch mCountDownLatch = new CountDownLatch(1);
	}

	/**
	 * One poll of the run, scheduled repeatedly. In blocking mode only a terminal status is
	 * recorded, and it releases the latch; otherwise every status is stored and the latch is not
	 * released.
	 */
	private static class JobStatusTask implements Runnable {

		private final ExternalComputeRunInfo externalComputeRunInfo;

		private final ExternalComputeManager externalComputeManager;

		private final JobStatus jobStatus;

		private final boolean isBlocking;

		JobStatusTask(final ExternalComputeRunInfo externalComputeRunInfo,
		              final ExternalComputeManager externalComputeManager,
		              final JobStatus jobStatus,
		              boolean isBlocking) {
			this.externalComputeManager = externalComputeManager;
			this.externalComputeRunInfo = externalComputeRunInfo;
			this.jobStatus = jobStatus;
			this.isBlocking = isBlocking;
		}

		@Override
		public void run() {
			try {
				// A cancel request takes priority over polling: the run is cancelled remotely, and
				// the status returned by that call ends the wait.
				if (!externalComputeRunInfo.getCancelCheck().isCancelled()) {
					ExternalComputeStatus externalComputeStatus = externalComputeManager
							.getExternalComputeJobRunStatus(externalComputeRunInfo);
					jobStatus.resetError();
					if (isBlocking) {
						if (externalComputeStatus.getExternalComputeStatusType() == ExternalComputeStatusType.CANCELLED ||
								externalComputeStatus.getExternalComputeStatusType() == ExternalComputeStatusType.ERROR ||
								externalComputeStatus.getExternalComputeStatusType() == ExternalComputeStatusType.COMPLETED) {
							jobStatus.markStatusDone(externalComputeStatus);
						}
					} else {
						jobStatus.updateStatus(externalComputeStatus);
					}
				} else {
					ExternalComputeStatus cancelStatus = externalComputeManager.cancelExternalComputeJobRun(externalComputeRunInfo);
					jobStatus.markStatusDone(cancelStatus);
				}
			} catch (Throwable throwable) {
				jobStatus.setError(throwable);
			}
		}
	}

	private final ScheduledExecutorService scheduleExecutorService = Executors.newScheduledThreadPool(1);

	private final int pollingIntervalInSeconds;

	private final ExternalComputeRunInfo externalComputeRunInfo;

	private final ExternalComputeManager externalComputeManager;

	private int allowedRetriesForErrors = 4;

	public ExternalComputeJobRunStatusPoller(final int pollingIntervalInSeconds, final ExternalComputeManager externalComputeManager,
	                                         final ExternalComputeRunInfo externalComputeRunInfo) {
		this.pollingIntervalInSeconds = pollingIntervalInSeconds;
		this.externalComputeManager = externalComputeManager;
		this.externalComputeRunInfo = externalComputeRunInfo;
	}

	public void setAllowedRetriesForErrors(int theAllowedRetriesForErrors) {
		allowedRetriesForErrors = theAllowedRetriesForErrors;
	}

	/**
	 * A timeOut of -1 waits with no limit. Any other value bounds the wait; when it runs out, the
	 * remote run is cancelled and "Job timed out" is thrown. With an interval of 10, the first
	 * poll runs 10 seconds after the call, and each later poll runs 10 seconds after the previous
	 * one returns.
	 */
	public ExternalComputeStatus getJobStatusBlocking(long timeOut, TimeUnit unit) throws ExternalComputeException {
		JobStatus jobStatus = new JobStatus();
		jobStatus.setAllowedRetriesForErrors(allowedRetriesForErrors);
		boolean isTimeOut = false;
		JobStatusTask jobStatusTask = new JobStatusTask(externalComputeRunInfo, externalComputeManager, jobStatus, true);
		ScheduledFuture<?> scheduledFuture = scheduleExecutorService
				.scheduleWithFixedDelay(jobStatusTask, pollingIntervalInSeconds, pollingIntervalInSeconds, TimeUnit.SECONDS);

		try {
			if (timeOut == -1) {
				jobStatus.getCountDownLatch().await();
			} else {
				if (!jobStatus.getCountDownLatch().await(timeOut, unit)) {
					externalComputeManager.cancelExternalComputeJobRun(externalComputeRunInfo);
					isTimeOut = true;
				}
			}
		} catch (final Throwable throwable) {
			// Reached when the wait is interrupted or the timeout cancel fails; polling is stopped
			// before the cause is wrapped.
			scheduledFuture.cancel(true);
			scheduleExecutorService.shutdown();
			throw new ExternalComputeException(throwable);
		}
		// cancel(true) may interrupt a poll that is in progress. After shutdown the scheduler
		// rejects new tasks, so this instance cannot poll again.
		scheduledFuture.cancel(true);
		scheduleExecutorService.shutdown();
		if (!isTimeOut) {
			if (jobStatus.getError() != null) {
				//We do not cancel running job if there are any errors thrown from external compute manager. This describes issue with API call
				//to get status for running external compute job
				throw new ExternalComputeException(jobStatus.getError());
			} else {
				return jobStatus.getExternalComputeStatus();
			}
		} else {
			throw new ExternalComputeException("Job timed out");
		}
	}
}
