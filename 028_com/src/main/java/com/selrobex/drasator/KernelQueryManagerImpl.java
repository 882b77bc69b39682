/*
 * Tracks the lifecycle of queries run inside one kernel. The manager hands out one
 * KernelQueryMonitor per query from createExecutionMonitor, and the evaluator then drives it
 * through preExecution, executionStarted and executionEnded, or through exceptionTriggered on
 * failure. Each monitor is also a process monitor of the shared KernelProcessManagerImpl, which is
 * how getAllQueries, getQuery and killQuery find it again by ID. A user kill and the monitor's own
 * timeout timer both end in cancelling the process, and the QueryEnd event then carries a Killed
 * or Timeout flag. When a metric registry is supplied, query duration, running count and spilled
 * and acquired bytes are recorded per database.
 */
package com.selrobex.drasator;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractOperator;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResults;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResultsRenderer;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.process.impl.KernelProcessManagerImpl;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.util.timeout.QuartzTimerManager;
import com.selrobex.drasator.util.timeout.Timer;
import com.selrobex.drasator.util.timeout.TimerManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.query.MalformedQuery;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

class KernelQueryManagerImpl implements KernelQueryManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryManager.class);

	/**
	 * Fallback text used wherever a plan is missing or cannot be rendered; the trailing newline
	 * keeps the words that follow it in log messages on their own line.
	 */
	private static final Supplier<String> NA = () -> "N/A\n";

	/**
	 * Errors that should not be logged with a stack trace
	 */
	private final Set<Class<? extends Exception>> NO_TRACE_ERRORS =
		ImmutableSet.of(OperatorException.Cancelled.class, CancellationException.class, MalformedQuery.class,
		                 QueryParseException.class, ParseException.class);

	private final KernelProcessManagerImpl mProcessManager;

	private final KernelEventNotifier mEventNotifier;

	/**
	 * One timer manager wraps the Quartz scheduler and is shared by every monitor this manager
	 * creates, for query timeouts.
	 */
	private final TimerManager mScheduler;
	/**
	 * May be null; each use below checks it first, and null turns all query metrics off.
	 */
	private final MetricRegistry mMetrics;

	public static Builder builder(KernelProcessManagerImpl pm) {
		return new Builder(pm);
	}

	/**
	 * Only the process manager is required; a null event notifier means no events are sent, and a
	 * null registry disables metrics.
	 */
	public static class Builder {

		private final KernelProcessManagerImpl mProcessManager;

		private KernelEventNotifier mEventNotifier;
		private Scheduler mScheduler;
		private MetricRegistry mMetrics;

		private Builder(KernelProcessManagerImpl pm) {
			mProcessManager = pm;
		}

		Builder eventNotifier(final KernelEventNotifier theEventNotifier) {
			mEventNotifier = theEventNotifier;
			return this;
		}

		public Builder scheduler(final Scheduler theScheduler) {
			mScheduler = theScheduler;
			return this;
		}

		public Builder metrics(final MetricRegistry theMetrics) {
			mMetrics = theMetrics;
			return this;
		}

		public KernelQueryManagerImpl build() {
			return new KernelQueryManagerImpl(this);
		}
	}

	private KernelQueryManagerImpl(Builder theBuilder) {
		mProcessManager = theBuilder.mProcessManager;
		mEventNotifier = theBuilder.mEventNotifier;
		mScheduler = new QuartzTimerManager(theBuilder.mScheduler);
		mMetrics = theBuilder.mMetrics;
	}

	@Override
	public CancellationManager getCancellationManager() {
		return mProcessManager.getCancellationManager();
	}

	@Override
	public List<QueryInfo> getAllQueries() {
		ImmutableList.Builder<QueryInfo> queries = ImmutableList.builder();
		// Keeps only Query-type processes owned by this kernel; the cast relies on every such
		// process being a QueryInfo.
		mProcessManager.filterProcesses(pi -> pi.getType() == ProcessType.Query
						&& Objects.equals(pi.getKernelID(), mProcessManager.getKernelId()),
		                                pi -> queries.add((QueryInfo) pi));
		return queries.build();
	}

	@Override
	public ExecutionMonitor createExecutionMonitor(CancelCheck theQueryCancellation,
	                                               String theQueryType, String theExternalID,
	                                               Supplier<String> theQueryStr, LongSupplier theQueryTimeoutSupplier, String theDB, String theUser,
	                                               String theReasoningSchema, Consumer<Throwable> theOnError)
		throws com.selrobex.drasator.DrasatorException {
		// The monitor's constructor already emits a Query event, before any plan exists.
		return new KernelQueryMonitor(mProcessManager, theQueryCancellation, theExternalID,
		                              theQueryType, theQueryStr, theQueryTimeoutSupplier, theDB, theUser, theReasoningSchema,
		                              theOnError);
	}

	@Override
	public QueryInfo getQuery(final String theID) throws com.selrobex.drasator.DrasatorException {
		return getMonitor(theID);
	}

	@Override
	public void killQuery(final String theID) throws com.selrobex.drasator.DrasatorException {
		KernelQueryMonitor aMonitor = getMonitor(theID);

		aMonitor.kill();
	}

	@Override
	public void close() {
		// nothing to close for this impl
	}

	/**
	 * Throws QueryNotFoundException in two cases: the ID is unknown, or the ID belongs to a
	 * process that is not a query.
	 */
	private KernelQueryMonitor getMonitor(final String theID) throws com.selrobex.drasator.DrasatorException {
		ProcessMonitor monitor = mProcessManager.getMonitor(theID);
		if (monitor == null) {
			throw new QueryNotFoundException("Query not found: " + theID);
		}
		else if (monitor.info().getType() != ProcessType.Query) {
			throw new QueryNotFoundException("Process " + theID + " is not a query");
		}
		else {
			return (KernelQueryMonitor) monitor;
		}
	}

	/**
	 * Stages of executing a query, each with a display name.
	 */
	enum Stage {
		PRE_EXECUTION {
			@Override
			public String toString() {
				return "Pre-execution";
			}
		},
		EXECUTION {
			@Override
			public String toString() {
				return "Execution";
			}
		};
	}

	/**
	 * The status moves from NOT_STARTED to RUNNING and then to FINISHED, or to KILLED. The stage
	 * moves from null to PRE_EXECUTION, then to EXECUTION, and back to null in finish. Methods
	 * that change state are synchronized on the monitor.
	 */
	private class KernelQueryMonitor extends KernelProcessManagerImpl.KernelProcessMonitor implements ExecutionMonitor, QueryInfo {

		private final String mQueryType;
		private final String mReasoningSchema;
		protected long mEndTime;
		private final String mIP;
		private Timer mTimer;
		private final Supplier<String> mQueryStrSupplier;
		private final com.codahale.metrics.Timer.Context mQueryTimer;
		/**
		 * Created lazily in initCounter, so the running-queries counter is incremented at most
		 * once per query.
		 */
		private Counter mQueryCounter = null;

		private LongSupplier mQueryTimeoutSupplier;

		private Plan mPlan;

		/**
		 * Volatile because it is set in timeout() and read by the unsynchronized getStatus and
		 * serializable; it separates a timeout from a user kill.
		 */
		private volatile boolean mTimedOut = false;
		private Stage mStage = null;

		private ProfilingResults mProfilingResults;
		private final Consumer<Throwable> mOnError;

		KernelQueryMonitor(final KernelProcessManagerImpl theProcessManager,
		                   final CancelCheck theQueryCancellation,
		                   final String theExternalID,
		                   final String theQueryType, final Supplier<String> theQueryStrSupplier,
		                   final LongSupplier theQueryTimeoutSupplier,
		                   final String theDB, final String theUser, final String theReasoningSchema,
		                   Consumer<Throwable> theOnError) {
			// A cancellation point is built only when a cancel check is given; otherwise null is
			// passed to the parent.
			super(theProcessManager, theQueryCancellation == null ? null :
			                         CancellationPoint.forCancelCheck("SPARQL query", theQueryCancellation),
			      ProcessType.Query, theExternalID, theDB, theUser);

			mQueryType = theQueryType;
			mReasoningSchema = theReasoningSchema;
			mEndTime = -1;
			mQueryStrSupplier = theQueryStrSupplier;
			mQueryTimeoutSupplier = theQueryTimeoutSupplier;
			// The duration timer starts at construction, so the recorded duration includes
			// pre-execution; executionEnded stops it.
			mQueryTimer = (mMetrics == null) ? null : mMetrics.timer(Metrics.Naming.Database.queries(getDBName())).time();
			// The client IP is captured now, on the creating thread, so later events carry it
			// whichever thread sends them.
			mIP = ShiroUtils.getAuthenticatedUserIP();
			mOnError = theOnError;

			LOGGER.debug("Query {} initialized", getID());

			// this event wouldn't have a plan
			notifyEvent(KernelEventType.Query, EnumSet.noneOf(KernelEvent.Flags.class), null);
		}

		@Override
		public void setTimeout(final long theTimeout) {
			// The timeout is fixed once the query leaves NOT_STARTED, because preExecution reads
			// it to arm the timer.
			Preconditions.checkState(mStatus == ProcessInfo.Status.NOT_STARTED,
			                         "Query timeout cannot be changed after the query started evaluation");
			mQueryTimeoutSupplier = () -> theTimeout;
		}

		@Override
		public long getTimeout() {
			return mQueryTimeoutSupplier.getAsLong();
		}

		@Override
		public boolean isReasoningEnabled() {
			return ! Objects.equals(Schemas.NULL, mReasoningSchema);
		}

		@Override
		public String getReasoningSchema() {
			return mReasoningSchema;
		}

		@Override
		public String getQueryType() {
			return mQueryType;
		}

		@Override
		public synchronized void preExecution() {
			// Calling this after execution has started is a state error. A repeated call during
			// pre-execution returns at once, so registration, the counter and the timer are each
			// set up only once.
			Preconditions.checkState(mStage != Stage.EXECUTION);
			if (mStage == Stage.PRE_EXECUTION) {
				return;
			}
			mProcessManager.registerProcess(this);

			mStatus = ProcessInfo.Status.RUNNING;
			mProgress.stage((mStage = Stage.PRE_EXECUTION).toString());

			LOGGER.debug("Query {} pre-execution", getID());

			initCounter();
			ensureTimerIsRunning();
		}

		@Override
		public void executionProfile(final ProfilingResults theResults) {
			mProfilingResults = theResults;
		}

		@Override
		protected CancellationPoint registerCP(final CancellationManager manager) {
			try {
				return manager.registerCancellationPoint("Execution of query " + getID() + ", " + "type: " + getQueryType(),
				                                         getDBName(), AbstractOperator.CANCELLATION_THROWER);
			}
			catch (Exception e) {
				OperatorException err = OperatorException.forLoggedError("Query execution cancelled before it started, the database is unavailable or the system is shutting down", e);
				exceptionTriggered(err);
	    
				throw err;
			}
		}

		private void initCounter() {
			if (mMetrics != null && mQueryCounter == null) {
				mQueryCounter = mMetrics.counter(Metrics.Naming.Database.runningQueries(getDBName()));
				mQueryCounter.inc();
			}
		}

		/**
		 * Ensures that the timeout on this query will be checked.
		 */
		private void ensureTimerIsRunning() {
			long timeout = mQueryTimeoutSupplier.getAsLong();
			// A timeout of 0 or less arms no timer, and an existing timer is never replaced. For
			// example, a supplier returning 0 leaves the query without a time limit.
			if (mTimer == null && timeout > 0) {
				mTimer = mScheduler.newTimer("Query-" + getQueryId(), timeout, this::timeout);
			}
		}

		@Override
		public synchronized void executionStarted(final Plan thePlan) {
			mPlan = thePlan;

			// A kill or timeout that came before start only marked the query KILLED. Here the
			// status is set to RUNNING and the cancellation is actually carried out, while the
			// stage stays at PRE_EXECUTION.
			if (mStatus == ProcessInfo.Status.KILLED) {
				LOGGER.debug("Query {} timed out or killed before execution", getID());
				mStatus = ProcessInfo.Status.RUNNING;
				forceFinish();
			}
			else if (mStage == Stage.PRE_EXECUTION) {
				mStatus = ProcessInfo.Status.RUNNING;
				mProgress.stage((mStage = Stage.EXECUTION).toString());

				ensureTimerIsRunning();
				LOGGER.debug("Query {} execution started", getID());
			}
			else {
				// Any other stage, null or EXECUTION, means the calls came out of order; this is
				// checked only when assertions are enabled.
				assert false : "Unexpected status for query " + getID() + ": " + mStatus;
			}
		}

		@Override
		public synchronized void executionEnded() {
			LOGGER.debug("Query {} ends", getID());

			// Returns early when the status is already FINISHED, skipping the metric updates and
			// the end event.
			if (mStatus == ProcessInfo.Status.FINISHED) {
				return;
			}

			if (mMetrics != null) {
				mQueryTimer.stop();
				mQueryCounter.dec();
			}

			// The flags come from the status before super.executionEnded runs. KILLED gives
			// Timeout if the timer fired and Killed otherwise; any other status gives no flags.
			EnumSet<KernelEvent.Flags> flags = mStatus == ProcessInfo.Status.KILLED ?
			                                   EnumSet.of(mTimedOut ? KernelEvent.Flags.Timeout :
			                                              KernelEvent.Flags.Killed) :
			                                   EnumSet.noneOf(KernelEvent.Flags.class);

			super.executionEnded();
			finish(flags, mPlan);
			// Dropping the plan after the end event frees it; from then on getRenderedPlan returns
			// empty.
			mPlan = null;
		}

		@Override
		public void exceptionTriggered(final Throwable theThrowable) {
			Throwable root = Throwables.getRootCause(theThrowable);

			// The match is on the root cause's exact class, so subclasses of the listed errors
			// still get a full stack trace.
			boolean skipTraceLogging = NO_TRACE_ERRORS.contains(root.getClass());
			
			if (isReasoningEnabled()) {
				// With debug logging on, even the expected errors are logged at error level with
				// their stack trace.
				if (skipTraceLogging && !LOGGER.isDebugEnabled()) {
					LOGGER.info("Error during execution of the query{}{}{}with query plan{}{}against database {} with reasoning schema {}: {}", 
							System.lineSeparator(), getQuery(), System.lineSeparator(),
					            System.lineSeparator(), renderedPlan(false), getDBName(), getReasoningSchema(), theThrowable.getMessage());
				}
				else {
					LOGGER.error("Error during execution of the query{}{}{}with query plan{}{}against database {} with reasoning schema {}",
					             System.lineSeparator(), getQuery(), System.lineSeparator(),
					             System.lineSeparator(),
					             renderedPlan(false), getDBName(), getReasoningSchema(), theThrowable);
				}
			}
			else {
				if (skipTraceLogging && !LOGGER.isDebugEnabled()) {
					LOGGER.info("Error during execution of the query{}{}{}with query plan{}{}against database {}: {}",
					            System.lineSeparator(), getQuery(), System.lineSeparator(),
					            System.lineSeparator(), renderedPlan(false),
					            getDBName(), theThrowable.getMessage());
				}
				else {
					LOGGER.error("Error during execution of the query{}{}{}with query plan{}{}against database {}",
					             System.lineSeparator(), getQuery(), System.lineSeparator(), System.lineSeparator(),
					             renderedPlan(false), getDBName(), theThrowable);
				}
			}
			// A failure in the error callback is attached to the original throwable as suppressed
			// instead of escaping from this method.
			try {
				mOnError.accept(theThrowable);
			} catch (Exception e) {
				theThrowable.addSuppressed(e);
			}
		}

		@Override
		public void logQueryMessage(final String message, final Level level) {
			String formatted;

			if (isReasoningEnabled()) {
				formatted = String.format("Logging event for the query%n%s%nwith query plan%n%s against database %s with reasoning schema %s:%n%s",
				                          getQuery(), renderedPlan(false), getDBName(), getReasoningSchema(), message);
			}
			else {
				formatted = String.format("Logging event for the query%n%s%nwith query plan%n%s against database %s:%n%s",
				                          getQuery(), renderedPlan(false), getDBName(), message);
			}

			switch (level) {
				case ERROR:
					LOGGER.error(formatted);
					break;
				case WARN:
					LOGGER.warn(formatted);
					break;
				case INFO:
					LOGGER.info(formatted);
					break;
				case DEBUG:
					LOGGER.debug(formatted);
					break;
				case TRACE:
					LOGGER.trace(formatted);
					break;
			}
		}

		/**
		 * Unlike explain, this lets rendering exceptions propagate to the caller.
		 */
		private String renderedPlan(final boolean verbose) {
			if (mPlan == null) {
				return NA.get();
			}

			return new ExplainRenderer(verbose).render(mPlan);
		}

		@Override
		public Optional<String> getRenderedPlan() {
			return getRenderedPlan(false);
		}

		public Optional<String> getRenderedPlan(final boolean verbose) {
			// Empty before the query starts and after executionEnded has cleared the plan.
			if (mStatus == ProcessInfo.Status.NOT_STARTED || mPlan == null) {
				return Optional.empty();
			}

			// profiling results are rendered without the assertions
			if (mProfilingResults != null) {
				// When profiling results exist they are used instead of the plain plan, and the
				// verbose flag has no effect.
				return Optional.of(new ProfilingResultsRenderer().withAssertions(false)
				                                                 .render(mProfilingResults, mPlan));
			}
			else {
				return Optional.of(renderedPlan(verbose));
			}
		}

		@Override
		public String getQueryId() {
			return getID();
		}

		@Override
		public void updateMetrics(QueryMetrics theQueryMetrics) {
			Preconditions.checkNotNull(theQueryMetrics);
			if (mMetrics != null) {
				// These per-database counters add up across all queries; they are never
				// decremented here.
				mMetrics.counter(Metrics.Naming.Database.spilledBytes(getDBName())).inc(theQueryMetrics.getSpilledBytes());
				mMetrics.counter(Metrics.Naming.Database.acquiredBytes(getDBName())).inc(theQueryMetrics.getAcquiredBytes());
			}
		}

		private synchronized void kill() {
			LOGGER.debug("User request to kill the query {}", getID());

			// Before start there is nothing to cancel yet, so the query is only marked KILLED and
			// executionStarted later performs the cancellation.
			if (mStatus == ProcessInfo.Status.NOT_STARTED) {
				// this is a special case, kill the query before it
				// starts executing
				mStatus = ProcessInfo.Status.KILLED;
			}
			else {
				forceFinish();
			}
		}

		/**
		 * Request this query timeout.
		 */
		public synchronized void timeout() {
			LOGGER.debug("Query {} should time out", getID());

			// Set before the status check, so getCancelCause and the QueryEnd flags report a
			// timeout rather than a user kill.
			mTimedOut = true;

			// Outside RUNNING the status is only marked KILLED, as kill() does before start.
			if (mStatus != ProcessInfo.Status.RUNNING) {
				mStatus = ProcessInfo.Status.KILLED;
			}
			else {
				forceFinish();
			}
		}

		private void forceFinish() {
			// The cancel cause text is chosen by mTimedOut.
			super.cancel(getCancelCause());

			// null timer, query won't be canceled again
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}

		/**
		 * Cancelling the timer here keeps it from firing after the query has ended.
		 */
		private void finish(final EnumSet<KernelEvent.Flags> theEventFlags, final Plan thePlan) {
			mStage = null;
			mEndTime = System.currentTimeMillis();

			if (mTimer != null) {
				mTimer.cancel();
			}
			
			notifyEvent(KernelEventType.QueryEnd, theEventFlags, thePlan);
		}

		/**
		 * Called lazily through the memoized supplier in serializable; any rendering error is
		 * logged and turned into the fallback text.
		 */
		private String explain(final Plan thePlan) {
			try {
				return thePlan != null ? new ExplainRenderer().render(thePlan) : NA.get();
			}
			catch (Exception e) {
				LOGGER.info("Error rendering query plan", e);
				return NA.get();
			}
		}

		private String getCancelCause() {
			// For example, with a timeout of 60000 the cause reads "Execution time exceeded query
			// timeout 60000".
			return mTimedOut ? "Execution time exceeded query timeout " + getTimeout() : "Killed by user";
		}

		private void notifyEvent(final KernelEventType theEventType, final EnumSet<KernelEvent.Flags> theEventFlags, final Plan thePlan) {
			LOGGER.debug("Execution {} {}", theEventType, this);

			if (mEventNotifier != null) {
				// The event value is a snapshot built by serializable, not this live monitor.
				final KernelEvent<QueryInfo> aEvent = KernelEvent.builder(theEventType)
						.user(getUser())
						.ip(mIP)
						.db(getDBName())
						.value(serializable(thePlan))
						.flags(theEventFlags)
						.create();
				
				mEventNotifier.notifyListeners(aEvent);
			}
		}

		@Override
		public String getQuery() {
			return mQueryStrSupplier.get();
		}

		@Override
		public long getEndTime() {
			return mEndTime;
		}

		@Override
		public QueryInfo.Status getStatus() {
			switch (mStatus) {
				case NOT_STARTED:
					return QueryInfo.Status.NOT_STARTED;
				case RUNNING:
					return QueryInfo.Status.RUNNING;
				case KILLED:
					// KILLED is reported as TIMEDOUT when the timer fired, and as KILLED
					// otherwise.
					return mTimedOut ? QueryInfo.Status.TIMEDOUT : QueryInfo.Status.KILLED;
				case FINISHED:
					return QueryInfo.Status.FINISHED;
				default:
					throw new IllegalStateException("Unexpected status: " + mStatus);
			}
		}

		private QueryInfo serializable(final Plan thePlan) {
			// Starts from FINISHED, so FINISHED and any unlisted status map to it; unlike
			// getStatus, this never throws.
			QueryInfo.Status status = QueryInfo.Status.FINISHED;
			switch (mStatus) {
				case NOT_STARTED:
					status = QueryInfo.Status.NOT_STARTED;
					break;
				case RUNNING:
					status = QueryInfo.Status.RUNNING;
					break;
				case KILLED:
					status = mTimedOut ? QueryInfo.Status.TIMEDOUT : QueryInfo.Status.KILLED;
					break;
				default:
					break;
			}

			return new QueryInfoWithPlan(getKernelID(), getID(), getQueryType(), getQuery(),
			                             getDBName(), getUser(), getReasoningSchema(), getStartTime(),
			                             getEndTime(), getTimeout(), status, thePlan,
			                             Suppliers.memoize(() -> explain(thePlan)));
		}
	}
}
