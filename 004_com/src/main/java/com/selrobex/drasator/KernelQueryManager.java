package com.selrobex.drasator;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Duration;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.util.timeout.QuartzTimerManager;
import com.selrobex.drasator.util.timeout.Timer;
import com.selrobex.drasator.util.timeout.TimerManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.math.IntMath;
import com.drasator.common.metrics.Metrics;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.process.impl.KernelProcessManagerImpl;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to track running queries and provide {@link QueryInfo}.
 *
 */
class KernelQueryManager implements QueryManager, AutoCloseable {

	private static final Logger LOGGER = LoggerFactory.getLogger(KernelQueryManager.class);

	/**
	 * Plan text used when no execution context is available for the query.
	 */
	private static final Supplier<String> NA = () -> "N/A";

	/**
	 * Used to store running queries. Client only sees the position in this array offset by the
	 * minimum ID. This array is thread-safe. Read and write operations are not synchronized.
	 * At worst, different threads will probe different IDs to assign to their queries.
	 */
	private final AtomicReferenceArray<KernelExecutionMonitor> mQueries;

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private int mMinID = 1;
		private int mMaxID = 16384;
		private KernelEventNotifier mEventNotifier;
		private Scheduler mScheduler;
		private MetricRegistry mMetrics;
		private KernelProcessManagerImpl mProcessManager;

		private Builder() {
		}

		Builder minID(int theMinID) {
			// Zero is rejected as well as negative values.
			Preconditions.checkArgument(theMinID > 0, "Negative numbers are not allowed");
			mMinID = theMinID;
			return this;
		}

		Builder maxID(int theMaxID) {
			Preconditions.checkArgument(theMaxID > 0, "Negative numbers are not allowed");
			mMaxID = theMaxID;
			return this;
		}

		Builder eventNotifier(KernelEventNotifier theEventNotifier) {
			mEventNotifier = theEventNotifier;
			return this;
		}

		public Builder scheduler(Scheduler theScheduler) {
			mScheduler = theScheduler;
			return this;
		}

		public Builder metrics(MetricRegistry theMetrics) {
			mMetrics = theMetrics;
			return this;
		}

		/**
		 * The kernel's process manager, which lists each running query as a process (ps) and kills it with the process.
		 */
		public Builder processManager(KernelProcessManagerImpl theProcessManager) {
			mProcessManager = theProcessManager;
			return this;
		}

		public KernelQueryManager build() {
			// The comparison is strict, so equal bounds are rejected.
			Preconditions.checkArgument(mMaxID > mMinID, "Max ID should be greater than min ID");
			return new KernelQueryManager(this);
		}
	}

	private KernelQueryManager(Builder theBuilder) {
		// The slot count is rounded up to a power of two so that nextIndex can wrap with a bit
		// mask. With the defaults, 16384 - 1 = 16383 rounds to 16384 slots and mask 16383. With
		// min 10 and max 20, the difference 10 becomes 16 slots. build guarantees the difference
		// is at least 1.
		int mCountID = IntMath.ceilingPowerOfTwo(theBuilder.mMaxID - theBuilder.mMinID);
		mQueries = new AtomicReferenceArray<>(mCountID);
		mMaskID = mCountID - 1;
		mMinID = theBuilder.mMinID;
		// The notifier is kept only when logging is enabled, so otherwise notifyEvent builds no
		// events.
		mEventNotifier = theBuilder.mEventNotifier != null && theBuilder.mEventNotifier.isLoggingEnabled() ? theBuilder.mEventNotifier : null;
		mScheduler = new QuartzTimerManager(theBuilder.mScheduler);
		mMetrics = theBuilder.mMetrics;
		mProcessManager = theBuilder.mProcessManager;
	}

	int getMinID() {
		return mMinID;
	}

	/**
	 * This is derived from the rounded slot count, so it can exceed the builder's max. Min 10 and
	 * max 20 give 10 + 15 = 25.
	 */
	int getMaxID() {
		return mMinID + mMaskID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<QueryInfo> getAllQueries() {
		List<QueryInfo> aQueries = Lists.newArrayList();
		for (int i = 0,
			 n = mQueries.length();
			 i < n; i++) {
			QueryInfo aInfo = mQueries.get(i);
			if (aInfo != null) {
				aQueries.add(aInfo);
			}
		}
		return aQueries;
	}

	ExecutionMonitor newExecutionMonitor(String theKernelID, Query<?> theQuery, String theDB, String theUser, boolean theReasoningType, Duration theTimeout) {
		return new KernelExecutionMonitor(theKernelID, theQuery, theDB, theUser, theReasoningType, theTimeout);
	}

	/**
	 * Find next unused ID by querying mQueries. Not synchronized.
	 */
	private int nextUnusedID() {
		int aID = nextIndex();
		int aProbes = 1;
		// Probes slots in counter order until an empty one is found, and fails once every slot has
		// been probed. The slot is not claimed here, so two threads may pick the same one.
		while (mQueries.get(aID) != null) {
			Preconditions.checkState(aProbes++ < mQueries.length(), "No free query ID");
			aID = nextIndex();
		}
		return aID + mMinID;
	}

	/**
	 * Next position in mQueries array. Adds 1 to the internal counter and wraps it around the array size.
	 */
	private int nextIndex() {
		// The mask keeps only the low bits, so the index stays in range even after the counter
		// overflows past Integer.MAX_VALUE into negative numbers.
		return mNextID.getAndIncrement() & mMaskID;
	}

	@Override
	public QueryInfo getQuery(String theID) throws DrasatorException {
		return getMonitor(theID);
	}

	@Override
	public void killQuery(String theID) throws DrasatorException {
		KernelExecutionMonitor aMonitor = getMonitor(theID);
		aMonitor.kill();
	}

	@Override
	public void close() {
		for (int i = 0,
			 n = mQueries.length();
			 i < n; i++) {
			KernelExecutionMonitor aMonitor = mQueries.get(i);
			if (aMonitor != null) {
				// Forces every query still in RUNNING state to TIMEDOUT. Queries in any other
				// state are left as they are.
				aMonitor.timeout();
			}
		}
	}

	/**
	 * Used for {@link #getQuery(String)} and {@link #killQuery(String)}. This method has better
	 * performance compared to {@link #getAllQueries()} because it takes direct lookup.
	 *
	 * @param theID query ID
	 * @return query info
	 * @throws DrasatorException
	 */
	private KernelExecutionMonitor getMonitor(String theID) throws DrasatorException {
		KernelExecutionMonitor aMonitor = null;
		try {
            // A non-numeric ID or one outside the array raises an exception that is swallowed, so
            // every unknown ID ends as QueryNotFoundException. With min ID 1, "1" maps to slot 0.
            int aInternalID = Integer.parseInt(theID) - mMinID;
            aMonitor = mQueries.get(aInternalID);
		} catch (Exception e) {
			// ignore
		}
		if (aMonitor == null) {
			throw new QueryNotFoundException("Query not found: " + theID);
		}
		return aMonitor;
	}

	/**
	 * Used to expose query execution information and also to handle timeout and termination. Most of
	 * the information comes from {@link #mOp}. Query timeout is dictated by {@link #mTimeout} value.
	 * Other query runtime parameters are also tracked.
	 * {@link #mTimer} shut down the running query after timed out. Various information are logged.
	 * See: {@link #notifyEvent(KernelEventType, EnumSet, Supplier)}
	 */
	private class KernelExecutionMonitor extends AbstractQueryInfo implements ExecutionMonitor {

		private final String mKernelID;
		private int mID = -1;
		private final Query<?> mQuery;
		private final String mDB;
		private final String mUser;
		private final String mIP;

		private final boolean mReasoningEnabled;

		final AtomicReference<QueryInfo.Status> mStatus;
		private long mTimeout;
		private Timer mTimer;

		private final long mCreateTime = System.currentTimeMillis();
		private long mStartTime = -1;
		private long mEndTime = -1;

		private AtomicReference<Operator> mOp;
		private Set<Operator> mChildOps;

		private String aQueryStr;
		private final com.codahale.metrics.Timer.Context mQueryTimer;
		private Counter mQueryCounter = null;
		private KernelProcessManagerImpl.KernelProcessMonitor mProcess;

		KernelExecutionMonitor(String theKernelID, Query<?> theQuery, String theDB, String theUser, boolean theReasoningType, Duration theTimeout) {
			this(theKernelID, theQuery, theDB, theUser, ShiroUtils.getAuthenticatedUserIP(), theReasoningType, theTimeout);
		}

		private KernelExecutionMonitor(String theKernelID, Query<?> theQuery, String theDB, String theUser, String theIP, boolean theReasoningType, Duration theTimeout) {
			mStatus = new AtomicReference<>(QueryInfo.Status.NOT_STARTED);
			mKernelID = theKernelID;
			mQuery = theQuery;
			mDB = theDB;
			mUser = theUser;
			mReasoningEnabled = theReasoningType;
			// A null timeout becomes 0, which arms no timer unless the query sets its own.
			mTimeout = theTimeout == null
					   ? 0
					   : theTimeout.getMillis();
			mIP = theIP;
			// The metrics timer starts when the monitor is created, not when execution starts, and
			// is stopped when the main operator ends.
			mQueryTimer = mMetrics == null
						  ? null
						  : mMetrics.timer(Metrics.Naming.Database.queries(mDB)).time();
		}

		private int index() {
			return mID - mMinID;
		}

		@Override
		public void executionStarted(Operator theOperator) {
			// Only the first operator to start moves the monitor out of NOT_STARTED and becomes
			// the main query. Any later operator is tracked as a sub-query.
			if (mStatus.compareAndSet(QueryInfo.Status.NOT_STARTED, QueryInfo.Status.RUNNING)) {
				if (mMetrics != null) {
					mQueryCounter = mMetrics.counter(Metrics.Naming.Database.runningQueries(mDB));
					mQueryCounter.inc();
				}
				mStartTime = System.currentTimeMillis();
				// The ID exists only from this point. Before it, getID returns "-1".
				mID = nextUnusedID();
				mOp = new AtomicReference<>(theOperator);
				LOGGER.debug("Query {} starts", mID);
				// Claiming the slot is atomic. If another thread took the same slot after the
				// probe, this throws IllegalStateException instead of overwriting that query.
				boolean aValueSet = mQueries.compareAndSet(index(), null, this);
				Preconditions.checkState(aValueSet, "Query ID clash");
				// A query's own timeout overrides the one passed in unless it is -1. Only a
				// positive result arms a timer, so 0 means no timeout.
				if (mQuery.getTimeout() != -1) {
					mTimeout = mQuery.getTimeout();
				}
				if (mTimeout > 0) {
					mTimer = mScheduler.newTimer("Query" + mID, mTimeout, this::timeout);
				}
				if (mProcessManager != null) {
					// the query is a process under its query ID: killing the process kills the query
					mProcess = new KernelProcessManagerImpl.KernelProcessMonitor(mProcessManager, null, ProcessType.Query, getID(), mDB, mUser) {
						@Override
						public synchronized void cancel(final String theCause) {
							super.cancel(theCause);
							kill();
						}
					};
					mProcessManager.registerProcess(mProcess);
				}
				notifyEvent(KernelEventType.Query, EnumSet.noneOf(KernelEvent.Flags.class), null);
			} else {
				// a sub-query starts while the parent query is running
				Preconditions.checkArgument(mOp != null, "Unexpected status for query " + mID + ": " + mStatus.get());
				synchronized (this) {
					if (mChildOps == null) {
						mChildOps = Sets.newHashSet();
					}
					mChildOps.add(theOperator);
				}
			}
		}

		@Override
		public void executionEnded(Operator theOperator) {
			// Only the main operator matches mOp. Clearing it makes a repeated end of that
			// operator fall into the sub-query branch.
			if (mOp.compareAndSet(theOperator, null)) {
				LOGGER.debug("Query {} ends", mID);
				if (mQueryTimer != null) {
					mQueryTimer.stop();
					// The counter is set here because both it and the timer exist only when
					// metrics are configured.
					mQueryCounter.dec();
				}
				if (mChildOps != null && !mChildOps.isEmpty()) {
					// this condition should not happen
					LOGGER.warn("Query execution finished, but some sub-queries are still running for: {}", getQuery());
				}
				// Flags are read before the status becomes FINISHED, so the end event carries the
				// RUNNING, KILLED or TIMEDOUT state. The event snapshot built during finish
				// reports that same state.
				finish(mStatus.get().getFlags(), getPlan(theOperator));
				mStatus.set(QueryInfo.Status.FINISHED);
				mChildOps = null;
			} else { // sub-query completed
				synchronized (this) {
					if (mChildOps != null && !mChildOps.remove(theOperator)) {
						// this condition should not happen
						LOGGER.warn("Unrecognized sub-query for: {}", getQuery());
					}
				}
			}
		}

		private Supplier<String> getPlan(Operator theOperator) {
			ExecutionContext aExecCxt = theOperator.getExecutionContext();
			if (aExecCxt != null) {
				Plan aPlan = aExecCxt.getPlan();
				// Rendering is deferred until a listener asks for the plan text.
				return () -> new ExplainRenderer().render(aPlan);
			}
			return NA;
		}

		private void kill() {
			LOGGER.debug("User request to kill the query {}", mID);
			forceFinish(QueryInfo.Status.KILLED);
		}

		public void timeout() {
			LOGGER.debug("Query {} should time out", mID);
			forceFinish(QueryInfo.Status.TIMEDOUT);
		}

		private void forceFinish(QueryInfo.Status theStatus) {
			// Only a RUNNING query is cancelled, and only once. A second kill or timeout, or one
			// before start or after finish, does nothing.
			if (mStatus.compareAndSet(QueryInfo.Status.RUNNING, theStatus)) {
				if (theStatus == QueryInfo.Status.TIMEDOUT) {
					// there's no need to call mTimer.cancel() if the query times out, because
					// it has already expired.  Just get rid of it
					mTimer = null;
				}

				String aCause = getCancelCause(theStatus);
				final List<Operator> aChildOps;
				synchronized (this) {
					aChildOps = mChildOps == null ? null : Lists.newArrayList(mChildOps);
				}
				if (aChildOps != null) {
					// sub-queries are cancelled before the parent query, in case the parent query
					// never cancels them itself; the set is copied because it may change concurrently
					aChildOps.forEach(theChildOp -> theChildOp.cancel(aCause));
				}
				// a query that is ending (executionEnded cleared mOp) has nothing left to cancel
				final Operator aOp = mOp.get();
				if (aOp != null) {
					aOp.cancel(aCause);
				}
			}
		}

		private void finish(EnumSet<KernelEvent.Flags> theEventFlags, Supplier<String> thePlan) {
			// the process ends before its ID is free for another query
			if (mProcess != null) {
				mProcess.close();
			}
			// Frees the slot so nextUnusedID can hand the ID out again.
			mQueries.set(index(), null);
			mEndTime = System.currentTimeMillis();
			if (mTimer != null) {
				mTimer.cancel();
			}
			notifyEvent(KernelEventType.QueryEnd, theEventFlags, thePlan);
		}

		private String getCancelCause(QueryInfo.Status theStatus) {
			switch (theStatus) {
				case TIMEDOUT:
					// mTimeout holds milliseconds.
					return "Execution time exceeded query timeout " + mTimeout;
				case KILLED:
					return "Killed by user";
				default:
					// fall-through
			}
			return null;
		}

		private void notifyEvent(KernelEventType theEventType, EnumSet<KernelEvent.Flags> theEventFlags, Supplier<String> thePlan) {
			LOGGER.debug("Execution {} {}", theEventType, this);
			if (mEventNotifier != null) {
				KernelEvent<QueryInfo> aEvent = KernelEvent.<QueryInfo>builder(theEventType)
														   .user(mUser)
														   .ip(mIP)
														   .db(mDB)
														   .value(serializable(thePlan))
														   .flags(theEventFlags)
														   .create();
				mEventNotifier.notifyListeners(aEvent);
			}
		}

		public String getKernelID() {
			return mKernelID;
		}

		@Override
		public String getID() {
			return String.valueOf(mID);
		}

		public String getQuery() {
			// The query text is built on first use and then cached.
			if (aQueryStr == null) {
				aQueryStr = mQuery.toString();
			}
			return aQueryStr;
		}

		@Override
		public String getDB() {
			return mDB;
		}

		@Override
		public String getUser() {
			return mUser;
		}

		public long getStartTime() {
			return mStartTime;
		}

		public long getEndTime() {
			return mEndTime;
		}

		public boolean isReasoningEnabled() {
			return mReasoningEnabled;
		}

		public long getTimeout() {
			return mTimeout;
		}

		public QueryInfo.Status getStatus() {
			return mStatus.get();
		}

		@Override
		public String getDBName() {
			return mDB;
		}

		@Override
		public ProcessInfo.Status getProcessStatus() {
			return getStatus().toProcessStatus();
		}

		/**
		 * A query reports no measure of its progress.
		 */
		@Override
		public Optional<Progress> progress() {
			return Optional.empty();
		}

		@Override
		public String getQueryType() {
			return DEFAULT_QUERY_TYPE;
		}

		/**
		 * The monitor knows whether reasoning is on, not the schema's name: the default schema when it is.
		 */
		@Override
		public String getReasoningSchema() {
			return mReasoningEnabled ? Schemas.DEFAULT : Schemas.NULL;
		}

		/**
		 * The time from the monitor's creation (the query's submission) to the start of its execution; -1 before it starts.
		 */
		@Override
		public long getPreExecutionTime() {
			return mStartTime == -1 ? -1 : mStartTime - mCreateTime;
		}

		/**
		 * The plan of the running query, rendered now; none when it is not running.
		 */
		@Override
		public Optional<String> getRenderedPlan() {
			final Operator aOp = mOp == null ? null : mOp.get();
			final String aPlan = aOp == null ? ExplainableQueryInfo.NA : getPlan(aOp).get();
			return ExplainableQueryInfo.NA.equals(aPlan) ? Optional.empty() : Optional.of(aPlan);
		}

		private QueryInfo serializable(Supplier<String> thePlan) {
			return new ExplainableQueryInfo(getKernelID(),
											getID(),
											getQueryType(),
											getQuery(),
											getDB(),
											getUser(),
											getReasoningSchema(),
											getStartTime(),
											getEndTime(),
											getPreExecutionTime(),
											getTimeout(),
											getStatus(),
											thePlan);
		}
	}

	private AtomicInteger mNextID = new AtomicInteger(0);
	private final int mMinID;
	private final int mMaskID;
	private final KernelEventNotifier mEventNotifier;
	private final TimerManager mScheduler;
	private final MetricRegistry mMetrics;
	private final KernelProcessManagerImpl mProcessManager;
}
