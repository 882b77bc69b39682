package com.selrobex.drasator;

import java.util.EnumSet;

/**
 * Information about a query.
 *
 */
public interface QueryInfo {

	/**
	 * An invalid time stamp.
	 */
	public static final long NO_TIME = -1;
	/**
	 * The status of a query.
	 */
	public static enum Status {
		/**
		 * The query has not started yet.
		 */
		NOT_STARTED {
			// TIMEDOUT and KILLED both print "Terminating", so toString cannot tell them apart.
			// Compare the constants instead.
			@Override
			public String toString() {
				return "Not started";
			}
		},
		/**
		 * The query is running.
		 */
		RUNNING {
			@Override
			public String toString() {
				return "Running";
			}
		},
		/**
		 * The query has timed out and will be terminated soon. This is only the initial request, so it still needs to terminate, as
		 * soon as the server see the request and do work to actually stop its processing.
		 */
		TIMEDOUT {
			@Override
			public String toString() {
				return "Terminating";
			}

			@Override
			EnumSet<KernelEvent.Flags> getFlags() {
				return EnumSet.of(KernelEvent.Flags.Timeout);
			}
		},
		/**
		 * The query has been killed and will be terminated soon. This is only the initial request, so it still needs to terminate, as soon
		 * as the server see the request and do work to actually stop its processing.
		 */
		KILLED {
			@Override
			public String toString() {
				return "Terminating";
			}
			
			@Override
			EnumSet<KernelEvent.Flags> getFlags() {
				return EnumSet.of(KernelEvent.Flags.Killed);
			}
		},
		/**
		 * The query has finished running.
		 */
		FINISHED {
			@Override
			public String toString() {
				return "Done";
			}
		};
		
		/**
		 * Statuses without an override get a fresh empty set on each call. Only TIMEDOUT and
		 * KILLED add a flag.
		 */
		EnumSet<KernelEvent.Flags> getFlags(){
			return EnumSet.noneOf(KernelEvent.Flags.class);
		}
	}

	/**
	 * Returns the unique ID of the server where the query is running
	 *
	 * @return the unique id of the server where the query is running.
	 */
	public String getKernelID();

	/**
	 * Return the unique ID of the query.
	 *
	 * @return the unique id of the query.
	 */
	public String getID();

	public String getQuery();

	public String getDB();

	public String getUser();

	public boolean isReasoningEnabled();

	public long getStartTime();

	default public boolean isStarted() {
		final Status aStatus = getStatus();
		// Without a status this falls back to the start time, where -1 is NO_TIME. With a status,
		// TIMEDOUT and KILLED also count as started.
		return aStatus == null ? getStartTime() != -1 : aStatus != Status.NOT_STARTED;
	}

	public long getEndTime();

	default public boolean isEnded() {
		final Status aStatus = getStatus();
		// Only FINISHED counts as ended, so TIMEDOUT and KILLED queries still report as running.
		return aStatus == null ? getEndTime() != -1 : aStatus == Status.FINISHED;
	}

	default public boolean isRunning() {
		return isStarted() && !isEnded();
	}

	public long getExecutionTime();

	public long getTimeout();

	public Status getStatus();
}
