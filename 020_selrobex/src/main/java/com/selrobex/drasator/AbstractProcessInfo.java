/*
 * Holds the fixed description of a process (kernel and process IDs, database, user, type, start
 * time, managed flag) plus a status that starts as NOT_STARTED and that only subclasses can
 * change. Elapsed time is worked out from the wall clock on each call. Identity rests on the
 * process ID, user, database and type, so an instance equals any ProcessInfo that has the same
 * four values.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Progress;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessType;
import com.google.common.base.Objects;

import java.util.Optional;

/**
 * Abstract implementation of {@link ProcessInfo}, which is mostly simple getters.
 */
public abstract class AbstractProcessInfo implements ProcessInfo {
	
	protected final ProcessType mType;

	private final String mKernelID;
	protected final String mProcessId;
	protected final String mDB;
	protected final String mUser;
	protected final long mStartTime;
	protected final boolean mManaged;

	/**
	 * Protected and mutable so that subclasses can move the process through its states; nothing in
	 * this class changes it.
	 */
	protected Status mStatus = Status.NOT_STARTED;
	
	public AbstractProcessInfo(ProcessType type, String theKernelID, String theExternalID, String theDB, String theUser, long theStartTime, boolean theManaged) {
		mType = type;
		mKernelID = theKernelID;
		mProcessId = theExternalID;
		mDB = theDB;
		mUser = theUser;
		mStartTime = theStartTime;
		mManaged = theManaged;
	}

	@Override
	public String getKernelID() {
		return mKernelID;
	}

	@Override
	public String getID() {
		return mProcessId;
	}

	@Override
	public String getDBName() {
		return mDB;
	}

	@Override
	public String getUser() {
		return mUser;
	}

	@Override
	public Status getProcessStatus() {
		return mStatus;
	}

	@Override
	public ProcessType getType() {
		return mType;
	}

	@Override
	public long getStartTime() {
		return mStartTime;
	}

	@Override
	public Optional<Progress> progress() {
		return Optional.empty();
	}

	@Override
	public long getExecutionTime() {
		// Measured against the clock at call time, so the value keeps growing: a start of 1000
		// read at 4000 gives 3000.
		return System.currentTimeMillis() - getStartTime();
	}

	@Override
	public int hashCode() {
		// Hashes the ID alone, which stays consistent with equals because equal objects share an
		// ID; a null ID makes this throw NullPointerException.
		return getID().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if (obj == null) {
			return false;
		}
		else if (!(obj instanceof ProcessInfo)) {
			return false;
		}
		ProcessInfo that = (ProcessInfo) obj;
		return Objects.equal(getID(), that.getID())
				&& Objects.equal(getUser(), that.getUser())
				&& Objects.equal(getDBName(), that.getDBName())
				&& Objects.equal(getType(), that.getType());
	}

	@Override
	public String toString() {
		// Arguments 7 and 8 are referenced by index so that the start time can feed both the date
		// (%tF) and the 12-hour time (%tr) conversions.
		return String.format("Process(%s, %s, %s, Kernel=%s, DB=%s, User=%s, Started=%7$tF %7$tr, Elapsed=%8$s)",
		                     getType(),
		                     getID(),
		                     mStatus.toString(),
		                     getKernelID(),
		                     getDBName(),
		                     getUser(),
		                     getStartTime(),
		                     DurationFormat.LONG.format(getExecutionTime()));
	}

	@Override
	public boolean isManaged() {
		return mManaged;
	}
}
