/*
 * Holds the fixed identity of a process and answers the ProcessInfo accessors from stored fields:
 * type, kernel ID, external ID, database, user, start time and managed flag. Only the status is
 * mutable. It starts as NOT_STARTED and subclasses change it through the protected field. Elapsed
 * time is computed from the wall clock on every call, so getExecutionTime and toString give a new
 * value each time. Equality compares four identity values against any ProcessInfo, and the hash
 * uses the ID alone.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Progress;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessType;
import com.google.common.base.Objects;

import java.util.Optional;

/**
 * <p>Base class for common implemenations for {@link com.selrobex.drasator.process.ProcessInfo}s.</p>
 */
public abstract class AbstractProcessInfo implements ProcessInfo {

	protected final ProcessType mType;

	private final String mKernelID;

	protected final String mProcessId;

	protected final String mDB;

	protected final String mUser;

	protected final long mStartTime;

	protected final boolean mManaged;

	protected ProcessInfo.Status mStatus = ProcessInfo.Status.NOT_STARTED;

	/**
	 * Arguments are stored as given, with no null checks; theExternalID becomes the value of
	 * getID, which hashCode dereferences, so a null ID makes hashCode throw NullPointerException.
	 */
	public AbstractProcessInfo(final ProcessType theType, final String theKernelID, final String theExternalID, final String theDB, final String theUser, final long theStartTime, final boolean theManaged) {
		mType = theType;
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

	/**
	 * No progress is tracked at this level; subclasses that can report progress override this.
	 */
	@Override
	public Optional<Progress> progress() {
		return Optional.empty();
	}

	@Override
	public long getExecutionTime() {
		// Start time is taken to be in epoch milliseconds, the same clock as currentTimeMillis;
		// e.g. a start of 1000 with the clock at 4500 gives 3500.
		return System.currentTimeMillis() - getStartTime();
	}

	@Override
	public int hashCode() {
		// Only the ID is hashed, which stays consistent with equals because equal objects must
		// share an ID.
		return getID().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Any ProcessInfo implementation can compare equal, not only subclasses; kernel ID,
		// status, start time and managed flag do not take part in the comparison.
		if (!(obj instanceof ProcessInfo)) {
			return false;
		}

		final ProcessInfo that = (ProcessInfo) obj;

		return Objects.equal(getID(), that.getID())
			&& Objects.equal(getUser(), that.getUser())
			&& Objects.equal(getDBName(), that.getDBName())
			&& Objects.equal(getType(), that.getType());
	}

	@Override
	public String toString() {
		// The first six %s consume arguments 1 to 6 in order; %7$tF and %7$tr both reuse the
		// start-time long to print its date and 12-hour time, and %8$s takes the formatted elapsed
		// time.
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
