/*
 * Tracks running queries in a fixed table of slots, gives each a numeric ID, and ends each one on
 * normal completion, user kill or timeout. A KernelExecutionMonitor claims a free slot in
 * executionStarted() with compareAndSet and may schedule a Quartz TimeoutJob for its deadline. It
 * releases the slot in finish(), also by compareAndSet, so only the first of end, kill or timeout
 * takes effect. Public IDs are the slot index plus the minimum ID, and getQuery() and killQuery()
 * map them back the same way. Start and end go to the KernelEventNotifier as Query and QueryEnd
 * events, the latter flagged Timeout or Killed when the query did not end normally.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Duration;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KernelQueryManager implements QueryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(KernelQueryManager.class);
    
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder{
        /**
         * Both bounds must be positive and build() requires max > min; the width max − min sizes
         * the slot table.
         */
        private int mMinID = 1;
        /**
         * The default max ID, which bounds the number of supported parallel queries
         */
        private int mMaxID = 1 << 14;
        /**
         * Kept by the manager only if it is non-null and reports logging enabled; otherwise no
         * query events are sent.
         */
        private KernelEventNotifier mEventNotifier;
        /**
         * Used by scheduleTimeoutJob() and cancelTimeoutJob() for queries with a positive timeout.
         */
        private Scheduler mScheduler;

        private Builder() {};

        public Builder minID(int theMinID){
            // Zero is rejected as well, since the check is > 0.
            Preconditions.checkArgument(theMinID > 0, "Negative numbers are not allowed");
            mMinID = theMinID;
            return this;
        }

        public Builder maxID(int theMaxID){
            Preconditions.checkArgument(theMaxID > 0, "Negative numbers are not allowed");
            mMaxID = theMaxID;
            return this;
        }

        public Builder eventNotifier(KernelEventNotifier theEventNotifier){
            mEventNotifier = theEventNotifier;
            return this;
        }

        public Builder scheduler(Scheduler theScheduler){
            mScheduler = theScheduler;
            return this;
        }


        public KernelQueryManager build(){
            // Equal bounds are rejected, so the width given to nextPowerOf2 is at least 1.
            Preconditions.checkArgument(mMaxID > mMinID, "Max ID should be greater than min ID");
            return new KernelQueryManager(this);
        }
    }

    /** Group name for scheduler jobs */
    private final static String SCHED_GROUP = QueryManager.class.getName();

	/**
	 * ID pool containing the currently executing queries
	 */
	private final AtomicReferenceArray<KernelExecutionMonitor> mQueries;

	/**
	 * Iterator for retrieving the available IDs
	 */
	private AtomicInteger mNextID = new AtomicInteger(0);

	/**
	 * Minimum ID for queries
	 */
	private final int mMinID;

    /**
     * Slot count minus one. ANDing any int with it gives a number from 0 to mMaskID, because the
     * mask is not negative.
     */
    private final int mMaskID;

	private final KernelEventNotifier mEventNotifier;

    /**
     * Scheduler for killing queries on timeout
     */
    private final Scheduler mScheduler;

    private KernelQueryManager(Builder theBuilder){

        // A local despite its m prefix; with the defaults, the width passed in is 16384 − 1 =
        // 16383.
        int mCountID = HashUtil.nextPowerOf2(theBuilder.mMaxID - theBuilder.mMinID);

        mQueries = new AtomicReferenceArray<>(mCountID);
        // The table length and the mask come from the same count, so every index from nextIndex()
        // lies inside mQueries.
        mMaskID = mCountID - 1;

        mMinID = theBuilder.mMinID;

        // Storing null when logging is off lets notifyEvent() skip building DefaultQueryInfo
        // snapshots altogether.
        mEventNotifier = theBuilder.mEventNotifier != null && theBuilder.mEventNotifier.isLoggingEnabled() ? theBuilder.mEventNotifier : null;

        mScheduler = theBuilder.mScheduler;
    }

    public int getMinID() {
		return mMinID;
	}

    public int getMaxID() {
        // The highest ID the slots can produce, the last index plus mMinID; with 16384 slots and
        // the default minimum of 1 this is 16384.
        return mMinID + mMaskID;
    }

    @Override
    public List<QueryInfo> getAllQueries() {
        final List<QueryInfo> aQueries = Lists.newArrayList();

        // Reads each slot once without locking, so the list is a snapshot in which queries may
        // already have ended or new ones started.
        for (int i = 0, n = mQueries.length(); i < n; i++) {
            final QueryInfo aInfo = mQueries.get(i);

            if (aInfo != null) {
                aQueries.add(aInfo);
            }
        }

        return aQueries;
    }

    public ExecutionMonitor newExecutionMonitor(Object theQuery, String theDB, String theUser, ReasoningType theReasoningType, Duration theTimeout) {
        // Uses an empty kernel ID for callers that have none to give.
        return new KernelExecutionMonitor("", theQuery, theDB, theUser, theReasoningType, theTimeout);
    }

    public ExecutionMonitor newExecutionMonitor(String theKernelID, Object theQuery, String theDB, String theUser, ReasoningType theReasoningType, Duration theTimeout) {
        return new KernelExecutionMonitor(theKernelID, theQuery, theDB, theUser, theReasoningType, theTimeout);
    }

	/**
	 * Atomically gets the next available and unused ID
	 *
	 * @return The ID to use for the next query
	 */
	private int nextUnusedID() {
		// Probes until a free slot is seen, and fails once every slot has been probed. A slot seen
		// free here can still be taken before the caller's compareAndSet, which then fails.
		int aID = nextIndex();
		// The first probe is counted here. With 4 slots all taken, the checks 1<4, 2<4 and 3<4
		// pass, and 4<4 throws IllegalStateException after four slots have been examined.
		int aProbes = 1;
		while (mQueries.get(aID) != null) {
			Preconditions.checkState(aProbes++ < mQueries.length(), "No free query ID");
			aID = nextIndex();
		}

		// Turns the slot index into the public ID; index 5 with mMinID 1 gives ID 6, which index()
		// maps back to 5.
		return aID + mMinID;
	}

	/**
	 * Returns the next index for available IDs
	 *
	 * @return The next index to consult for IDs
	 */
    private int nextIndex() {
        // getAndIncrement wraps to negative after Integer.MAX_VALUE, but the AND with the
        // non-negative mask still yields 0 to mMaskID. The counter therefore cycles through the
        // slots in turn.
        return mNextID.getAndIncrement() & mMaskID;
    }

	@Override
	public QueryInfo getQuery(String theID) throws DrasatorException {
		return getMonitor(theID);
	}

    @Override
	public void killQuery(String theID) throws DrasatorException {
        KernelExecutionMonitor aMonitor = getMonitor(theID);

        // Runs finish(KILLED) on the caller's thread. If the query ended between the lookup and
        // here, the compareAndSet in finish() fails and nothing happens.
        aMonitor.kill();
    }

    private KernelExecutionMonitor getMonitor(String theID) throws DrasatorException {
        KernelExecutionMonitor aMonitor = null;
        try {
            // A non-numeric ID throws NumberFormatException, and an ID outside the table throws
            // IndexOutOfBoundsException; for example, 0 with mMinID 1 gives index -1. Both are
            // swallowed, so the caller sees QueryNotFoundException.
            final int aInternalID = Integer.parseInt(theID) - mMinID;
            aMonitor = mQueries.get(aInternalID);
        }
        catch (Exception aE) {
            // it's okay
        }

        if (aMonitor == null) {
            throw new QueryNotFoundException("Query not found: " + theID);
        }

        return aMonitor;
    }

    /**
     * START maps to a Query event and END to QueryEnd, both without flags. TIMEOUT and KILLED map
     * to QueryEnd carrying the matching single flag.
     */
    private static enum QueryEvent {
        START(KernelEventType.Query), END(KernelEventType.QueryEnd), TIMEOUT(KernelEvent.Flags.Timeout), KILLED(KernelEvent.Flags.Killed);

        private final KernelEventType mEventType;
        private final KernelEvent.Flags mFlags[];

        private QueryEvent(KernelEventType theEventType) {
            mEventType = theEventType;
            mFlags = new KernelEvent.Flags[0];
        }

        private QueryEvent(KernelEvent.Flags theFlag) {
            mEventType = KernelEventType.QueryEnd;
            mFlags = new KernelEvent.Flags[] { theFlag };
        }

        public KernelEventType getType() {
            return mEventType;
        }

        public KernelEvent.Flags[] getFlags() {
            return mFlags;
        }
    }

    /**
     * Monitors a single executing query and exposes information about it
     */
    private class KernelExecutionMonitor extends AbstractQueryInfo implements ExecutionMonitor {

        /**
         * The id for the connection associated with the query
         */
        private final String mKernelID;

        /**
		 * The app specific id
		 */
		private int mID = -1;

		/**
		 * private final Query item, could be algebra expression, sparql string
		 */
		private final Object mQuery;

		/**
		 * The db associated with the query
		 */
		private final String mDB;

		/**
		 * The user associated with the query
		 */
		private final String mUser;

        /**
         * The IP associated with the query
         */
        private final String mIP;

		/**
		 * The reasoning type associated with the query
		 */
		private final ReasoningType mReasoningType;

        /**
         * The query timeout in milliseconds
         */
        private final long mTimeout;


		/**
		 * The start time of the query
		 */
		private long mStartTime = -1;

		/**
		 * The end time of the query
		 */
		private long mEndTime = -1;


		/**
		 * Set on each start; finish() cancels it for kill and timeout.
		 */
		private Operator mOp;
        /**
         * Snapshot of mQuery.toString() taken at start and returned by getQuery().
         */
        private String aQueryStr;


        /**
		 * @param theQuery
		 * @param theDB
		 * @param theUser - user requesting the query
		 * @param theReasoningType - reasoning type
		 * @param theTimeout - query timeouts milliseconds
		 */
        public KernelExecutionMonitor(String theKernelID, Object theQuery, String theDB, String theUser, ReasoningType theReasoningType, Duration theTimeout) {
            mKernelID = theKernelID;
            mQuery = theQuery;
			mDB = theDB;
			mUser = theUser;
			mReasoningType = theReasoningType;
			// A null timeout becomes 0, which means no timeout job is scheduled.
			mTimeout = theTimeout == null ? 0 : theTimeout.getMillis();
            // The IP is read from the security context of the thread building the monitor; child
            // monitors copy it instead.
            mIP = DrasatorSecurityUtils.getAuthenticatedUserIP();
		}

        private KernelExecutionMonitor(String theKernelID, Object theQuery, String theDB, String theUser, String theIP, ReasoningType theReasoningType, Duration theTimeout) {
            mKernelID = theKernelID;
            mQuery = theQuery;
            mDB = theDB;
            mUser = theUser;
            mReasoningType = theReasoningType;
            mTimeout = theTimeout == null ? 0 : theTimeout.getMillis();
            mIP = theIP;
        }

        @Override
        public ExecutionMonitor child(final Object theQuery) {
            // The child reuses this monitor's settings with a new query. It has no ID until its
            // own executionStarted() claims a separate slot.
            return new KernelExecutionMonitor(mKernelID, theQuery, mDB, mUser, mIP, mReasoningType, new Duration(mTimeout));
        }

        private int index() {
            // Meaningful only after executionStarted(); before that mID is −1, so the index is −1
            // − mMinID.
            return mID - mMinID;
        }

        @Override
        public void executionStarted(final Operator theOperator) {
            Preconditions.checkState(!isStarted() || isEnded(), "A query cannot be executed again before the previous execution is finished");
            aQueryStr = mQuery.toString();

            mStartTime = System.currentTimeMillis();
            // Resets the end time so a rerun no longer reports the previous end.
            mEndTime = -1;

            // The ID must be set before index(), the slot claim and the timeout job, since the job
            // and trigger names are built from mID.
            mID = nextUnusedID();
            mOp = theOperator;

            boolean aValueSet = mQueries.compareAndSet(index(), null, this);
            // Another monitor can take the slot between nextUnusedID() and the compareAndSet. This
            // then throws IllegalStateException, and no timeout job or START event follows.
            Preconditions.checkState(aValueSet, "Query ID clash");

            if (mTimeout > 0) {
                // Scheduled after the slot is claimed, so a job that fires finds the monitor in
                // its slot and finish(TIMEOUT) can release it.
                scheduleTimeoutJob();
            }

            notifyEvent(QueryEvent.START);
        }

        @Override
        public void executionEnded(final Operator theOperator) {
            finish(QueryEvent.END);
        }

        private void kill() {
            finish(QueryEvent.KILLED);
        }

        public void timeout() {
            finish(QueryEvent.TIMEOUT);
        }

        private void finish(final QueryEvent theEvent) {
            // I have to ensure that useages are always cancelled except for end due to normal completion
            if (mQueries.compareAndSet(index(), this, null)) {
                // Only the thread whose compareAndSet cleared the slot gets here, so the end time,
                // cancellation and event happen once per run.
                mEndTime = System.currentTimeMillis();

                // On TIMEOUT the firing job is the caller, so there is no pending job to delete.
                if (mTimeout > 0 && theEvent != QueryEvent.TIMEOUT) {
                    cancelTimeoutJob();
                }

                if (theEvent != QueryEvent.END) {
                    // A normal END leaves the operator alone; kill and timeout cancel it with the
                    // text from getCancelCause().
                    mOp.cancel(getCancelCause(theEvent));
                }

                notifyEvent(theEvent);
            }
        }

        private String getCancelCause(final QueryEvent theEvent) {
            switch (theEvent) {
                case TIMEOUT:
                    // The timeout is in milliseconds, for example "Execution time exceeded query
                    // timeout 5000".
                    return "Execution time exceeded query timeout " + mTimeout;
                case KILLED:
                    return "Killed by user";
                case END:
                default:
                    return null;
            }
        }

        private void notifyEvent(final QueryEvent theEvent) {
            LOGGER.debug("Execution {} {}", theEvent, this);

            if (mEventNotifier != null) {
                // Sends a DefaultQueryInfo snapshot rather than this monitor, so listeners see
                // fixed values even after the monitor changes.
                mEventNotifier.notifyListeners(theEvent.getType(),
                        mUser,
                        mIP,
                        mDB,
                        serializable(),
                        theEvent.getFlags());
            }
        }

        @Override
        public String getKernelID() {
            return mKernelID;
        }

        @Override
		public String getID() {
			return String.valueOf(mID);
		}

		@Override
		public String getQuery() {
			// Before the first start, the string is computed anew on each call.
			return aQueryStr != null ? aQueryStr : mQuery.toString();
		}

		@Override
		public String getDB() {
			return mDB;
		}

		@Override
		public String getUser() {
			return mUser;
		}

		@Override
		public long getStartTime() {
			return mStartTime;
		}

		@Override
		public long getEndTime() {
			return mEndTime;
		}

		@Override
		public ReasoningType getReasoningType() {
			return mReasoningType;
		}

		@Override
		public long getTimeout() {
			return mTimeout;
		}

	    private QueryInfo serializable() {
            // Takes the current start and end times, so at START the end time is −1.
            return new DefaultQueryInfo(getKernelID(), getID(), getQuery(), getDB(), getUser(), getReasoningType(), getStartTime(), getEndTime(), getTimeout());
        }

        private void scheduleTimeoutJob() {

            // Job and trigger keys combine mID with SCHED_GROUP, and cancelTimeoutJob() finds the
            // job by the same key. The data map holds this monitor for TimeoutJob to read.
            JobDetail job = JobBuilder.newJob(TimeoutJob.class).withIdentity("job-" + mID, SCHED_GROUP)
                                      .usingJobData(new JobDataMap(ImmutableMap.<String, Object> of("monitor", this))).build();

            // Fires at the wall-clock start plus the timeout; a query started at 1,000,000 ms with
            // a 5,000 ms timeout fires at 1,005,000 ms.
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity("trigger-" + mID, SCHED_GROUP).startAt(new Date(mStartTime + mTimeout)).build();
            try {
                mScheduler.scheduleJob(job, trigger);
            }
            catch (SchedulerException e) {
                // The failure is only logged, so the query then runs without a timeout kill.
                LOGGER.warn("Cannot schedule the timeout job for query {}: {}", getID(), e.getMessage());
            }
        }

        private void cancelTimeoutJob() {
            try {
                // Deletes by the key built in scheduleTimeoutJob(). Quartz returns false rather
                // than throwing when no job has that key, and the result is ignored.
                mScheduler.deleteJob(JobKey.jobKey("job-" + mID, SCHED_GROUP));
            }
            catch (SchedulerException e) {
                LOGGER.warn("Cannot cancel the timeout job for query {}: {}", getID(), e.getMessage());
            }

        }
    }

    /**
     * Public and static with the implicit no-argument constructor, as Quartz creates job instances
     * reflectively.
     */
    public static class TimeoutJob implements Job {

        @Override
        public void execute(final JobExecutionContext context) throws JobExecutionException {
            JobDataMap data = context.getMergedJobDataMap();
            KernelExecutionMonitor aMonitor = (KernelExecutionMonitor)data.get("monitor");
            // If the query already ended or was killed, finish() finds its slot no longer holds
            // this monitor and does nothing.
            aMonitor.timeout();
        }
    }
}
