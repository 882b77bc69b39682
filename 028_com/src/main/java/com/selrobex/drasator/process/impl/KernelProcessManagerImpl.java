package com.selrobex.drasator.process.impl;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Progress;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.AbstractProcessInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessListener;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.server.ProcessDuplicateIDException;
import com.selrobex.drasator.server.ProcessNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The processes running in one kernel: each is a {@link KernelProcessMonitor}, listed from the time it is
 * registered (started) until it ends. A process on a database is registered with the kernel's
 * {@link CancellationManager}, so that it is cancelled when its database goes offline or the kernel shuts down.</p>
 */
public class KernelProcessManagerImpl implements KernelProcessManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(KernelProcessManagerImpl.class);

	private final String mKernelId;

	private final CancellationManager mCancellationManager;

	private final ConcurrentMap<String, KernelProcessMonitor> mProcesses = new ConcurrentHashMap<>();

	private volatile ProcessListener mListener = ProcessListener.NONE;

	private volatile boolean mClosed = false;

	public KernelProcessManagerImpl(final String theKernelId, final CancellationManager theCancellationManager) {
		mKernelId = Preconditions.checkNotNull(theKernelId);
		mCancellationManager = Preconditions.checkNotNull(theCancellationManager);
	}

	@Override
	public String getKernelId() {
		return mKernelId;
	}

	@Override
	public CancellationManager getCancellationManager() {
		return mCancellationManager;
	}

	/**
	 * Adds a listener; listeners are told in the order they were added.
	 */
	@Override
	public synchronized void registerListener(final ProcessListener theListener) {
		mListener = ProcessListener.both(mListener, theListener);
	}

	@Override
	public MonitorBuilder create(final ProcessType theType) {
		return new Builder(theType);
	}

	/**
	 * Makes and starts a monitor: the process is listed until the monitor is closed.
	 *
	 * @param theParent     a check the process is cancelled with, if any
	 * @param theExternalID the ID of the process, or null for a new one
	 * @throws ProcessDuplicateIDException if a process with this ID is running
	 */
	@Nonnull
	@Override
	public ProcessMonitor createMonitor(final CancelCheck theParent, final ProcessType theType, final String theExternalID,
	                                    final String theDB, final String theUser) {
		final KernelProcessMonitor aMonitor = new KernelProcessMonitor(this,
		                                                               theParent == null ? null : CancellationPoint.forCancelCheck(theType.toString(), theParent),
		                                                               theType, theExternalID, theDB, theUser);
		registerProcess(aMonitor);
		return aMonitor;
	}

	/**
	 * Starts the process of the monitor: it is listed, registered for cancellation and the listeners are told.
	 *
	 * @throws ProcessDuplicateIDException if another process with its ID is running
	 * @throws DrasatorException           if the manager is closed
	 */
	public void registerProcess(final KernelProcessMonitor theMonitor) {
		if (mClosed) {
			throw new DrasatorException("Process " + theMonitor.getID() + " cannot start: the process manager is closed");
		}

		final KernelProcessMonitor aPrev = mProcesses.putIfAbsent(theMonitor.getID(), theMonitor);
		if (aPrev == theMonitor) {
			return;
		}
		if (aPrev != null) {
			throw ProcessDuplicateIDException.create(theMonitor.getID());
		}
		if (mClosed) {
			mProcesses.remove(theMonitor.getID(), theMonitor);
			throw new DrasatorException("Process " + theMonitor.getID() + " cannot start: the process manager is closed");
		}

		try {
			theMonitor.start(mCancellationManager);
		}
		catch (RuntimeException e) {
			mProcesses.remove(theMonitor.getID(), theMonitor);
			throw e;
		}

		LOGGER.debug("Process started: {}", theMonitor);
		if (theMonitor.isManaged()) {
			mListener.onStart(theMonitor);
		}
	}

	private void unregisterProcess(final KernelProcessMonitor theMonitor) {
		if (mProcesses.remove(theMonitor.getID(), theMonitor)) {
			LOGGER.debug("Process ended: {}", theMonitor);
			if (theMonitor.isManaged()) {
				mListener.onEnd(theMonitor);
			}
		}
	}

	/**
	 * The monitor of the running process with the ID, null when there is none.
	 */
	public ProcessMonitor getMonitor(final String theID) {
		return theID == null ? null : mProcesses.get(theID);
	}

	/**
	 * All processes running in this kernel; which of them a user may see is decided by the secured wrapper.
	 */
	@Nonnull
	@Override
	public Collection<ProcessInfo> getAllProcesses(final Options theOpts) {
		return ImmutableList.copyOf(mProcesses.values());
	}

	@Override
	public void filterProcesses(final Predicate<ProcessInfo> thePredicate, final Consumer<ProcessInfo> theSink) {
		for (KernelProcessMonitor aMonitor : mProcesses.values()) {
			if (thePredicate.test(aMonitor)) {
				theSink.accept(aMonitor);
			}
		}
	}

	/**
	 * @throws ProcessNotFoundException if no process with the ID is running
	 */
	@Nonnull
	@Override
	public ProcessInfo getProcess(final String theID) {
		final KernelProcessMonitor aMonitor = theID == null ? null : mProcesses.get(theID);
		if (aMonitor == null) {
			throw ProcessNotFoundException.create(theID);
		}
		return aMonitor;
	}

	/**
	 * Cancels the process with the ID, or every process for {@link #NO_ID}.
	 *
	 * @throws ProcessNotFoundException if no process with the ID is running
	 */
	@Override
	public void cancelProcess(final String theID) {
		if (NO_ID.equals(theID)) {
			mProcesses.values().forEach(theMonitor -> theMonitor.cancel("Killed by user"));
			return;
		}

		((KernelProcessMonitor) getProcess(theID)).cancel("Killed by user");
	}

	/**
	 * Refuses new processes and cancels the running ones.
	 */
	@Override
	public void close() {
		mClosed = true;
		mProcesses.values().forEach(theMonitor -> theMonitor.cancel("The server is shutting down"));
	}

	private final class Builder implements MonitorBuilder {

		private final ProcessType mType;

		private String mDB;

		private String mUser;

		private String mExternalId;

		private boolean mGlobal;

		private CancelCheck mParent;

		private Builder(final ProcessType theType) {
			mType = Preconditions.checkNotNull(theType);
		}

		@Override
		public MonitorBuilder db(final String theDB) {
			mDB = theDB;
			return this;
		}

		@Override
		public MonitorBuilder user(final String theUser) {
			mUser = theUser;
			return this;
		}

		@Override
		public MonitorBuilder externalId(final String theExternalId) {
			mExternalId = theExternalId;
			return this;
		}

		/**
		 * The process takes the kernel-wide ID of its type, database and user, so that only one such process runs at a
		 * time.
		 */
		@Override
		public MonitorBuilder global() {
			mGlobal = true;
			return this;
		}

		@Override
		public MonitorBuilder parent(final CancelCheck theParent) {
			mParent = theParent;
			return this;
		}

		@Override
		public ProcessMonitor build() {
			final String aID = mGlobal ? mType.internalId(mDB, mUser) : mExternalId;
			return createMonitor(mParent, mType, aID, mDB, mUser);
		}
	}

	/**
	 * <p>A process of the kernel. It is cancelled by {@link #cancel(String)}, by its parent check, or through the
	 * cancellation point registered when it starts; {@link #check()} throws once it is.</p>
	 */
	public static class KernelProcessMonitor extends AbstractProcessInfo implements ProcessMonitor {

		private static final AtomicLong IDS = new AtomicLong();

		protected final KernelProcessManagerImpl mProcessManager;

		/**
		 * The progress of the process, reported through {@link #reporter()}.
		 */
		protected final MonitorProgress mProgress = new MonitorProgress();

		private final CancellationPoint mParent;

		private volatile CancellationPoint mCancellationPoint;

		private volatile String mCancelCause;

		public KernelProcessMonitor(final KernelProcessManagerImpl theProcessManager, final CancellationPoint theParent,
		                            final ProcessType theType, final String theExternalID, final String theDB, final String theUser) {
			super(theType, theProcessManager.getKernelId(), theExternalID != null ? theExternalID : newId(theType),
			      theDB, theUser, System.currentTimeMillis(), true);
			mProcessManager = theProcessManager;
			mParent = theParent;
		}

		private static String newId(final ProcessType theType) {
			return theType.name() + "-" + IDS.incrementAndGet() + "-" + UUID.randomUUID();
		}

		/**
		 * Registers the cancellation point of a process on a database; processes on no database get none.
		 */
		protected CancellationPoint registerCP(final CancellationManager theManager) {
			return Strings.isNullOrEmpty(getDBName())
			       ? null
			       : theManager.registerCancellationPoint(getType() + " " + getID(), getDBName());
		}

		private synchronized void start(final CancellationManager theManager) {
			if (mCancellationPoint == null) {
				mCancellationPoint = registerCP(theManager);
			}
			if (mStatus == ProcessInfo.Status.NOT_STARTED) {
				mStatus = ProcessInfo.Status.RUNNING;
			}
		}

		/**
		 * Ends the process: it is marked finished, its cancellation point closed, and it is no longer listed.
		 */
		public synchronized void executionEnded() {
			mStatus = ProcessInfo.Status.FINISHED;

			final CancellationPoint aPoint = mCancellationPoint;
			mCancellationPoint = null;
			if (aPoint != null) {
				aPoint.close();
			}
			if (mParent != null) {
				mParent.close();
			}

			mProcessManager.unregisterProcess(this);
		}

		@Override
		public void close() {
			if (mStatus != ProcessInfo.Status.FINISHED) {
				executionEnded();
			}
		}

		/**
		 * Cancels the process; a finished process is left as it is.
		 */
		@Override
		public synchronized void cancel(final String theCause) {
			if (mStatus == ProcessInfo.Status.FINISHED) {
				return;
			}

			mCancelCause = theCause == null ? "" : theCause;
			mStatus = ProcessInfo.Status.KILLED;

			final CancellationPoint aPoint = mCancellationPoint;
			if (aPoint != null) {
				aPoint.cancel(mCancelCause);
			}
		}

		@Override
		public void check() {
			if (mParent != null) {
				mParent.check();
			}

			final CancellationPoint aPoint = mCancellationPoint;
			if (aPoint != null) {
				aPoint.check();
			}

			if (mCancelCause != null) {
				throw new CancellationException(mCancelCause.isEmpty() ? "Process " + getID() + " was cancelled" : mCancelCause);
			}
		}

		@Override
		public boolean isCancelled() {
			final CancellationPoint aPoint = mCancellationPoint;
			return mCancelCause != null
			       || (aPoint != null && aPoint.isCancelled())
			       || (mParent != null && mParent.isCancelled());
		}

		@Override
		public String getCancellationMessage() {
			if (mCancelCause != null) {
				return mCancelCause;
			}

			final CancellationPoint aPoint = mCancellationPoint;
			if (aPoint != null && aPoint.isCancelled()) {
				return aPoint.getCancellationMessage();
			}

			return mParent != null && mParent.isCancelled() ? mParent.getCancellationMessage() : null;
		}

		@Override
		public Optional<ProgressReporter> reporter() {
			return Optional.of(mProgress);
		}

		/**
		 * The progress of the process, when its type reports progress or it has reached a stage.
		 */
		@Override
		public Optional<Progress> progress() {
			return getType().hasProgress() || mProgress.stage() != null ? Optional.of(mProgress) : Optional.empty();
		}

		@Override
		public ProcessInfo info() {
			return this;
		}
	}

	/**
	 * <p>The progress of one process: the stage it is at, and how much of its work is done.</p>
	 */
	public static final class MonitorProgress implements ProgressReporter, Progress {

		private final AtomicLong mCurrent = new AtomicLong();

		private volatile long mMax = 0;

		private volatile String mStage;

		/**
		 * Names the stage the process has reached; returns this reporter.
		 */
		public MonitorProgress stage(final String theStage) {
			mStage = theStage;
			return this;
		}

		public String stage() {
			return mStage;
		}

		/**
		 * Sets the amount of work of the process.
		 */
		public MonitorProgress maxProgress(final long theMax) {
			mMax = theMax;
			return this;
		}

		public void increment(final long theAmount) {
			mCurrent.addAndGet(theAmount);
		}

		/**
		 * Adds to the amount of work of the process.
		 */
		@Override
		public synchronized void incrementMaxProgress(final long theAmount) {
			mMax += theAmount;
		}

		/**
		 * The process reached the given stage.
		 */
		@Override
		public void report(final String theStage) {
			stage(theStage);
		}

		/**
		 * A message of the process: logged, the process's progress is unchanged.
		 */
		@Override
		public void println(final String theMessage) {
			LOGGER.info(theMessage);
		}

		/**
		 * The process's work is done: its progress reaches its amount of work.
		 */
		@Override
		public void stop() {
			mCurrent.accumulateAndGet(mMax, Math::max);
		}

		public boolean hasProgress() {
			return mMax > 0;
		}

		public long current() {
			return mCurrent.get();
		}

		public long maxProgress() {
			return mMax;
		}

		@Override
		public String toString() {
			return (mStage == null ? "" : mStage + " ") + (hasProgress() ? current() + " / " + mMax : "");
		}
	}
}
