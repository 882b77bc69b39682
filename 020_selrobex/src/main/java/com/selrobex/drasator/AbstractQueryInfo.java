package com.selrobex.drasator;

import com.selrobex.common.timer.DurationFormat;
import com.google.common.base.Objects;

/**
 * <p>An abstract implementation of {@link QueryInfo} providing common execution time, equality, hashing and string formatting.</p>
 *
 */
public abstract class AbstractQueryInfo implements QueryInfo {

	@Override
	public long getExecutionTime() {
		// Returns -1 until the query starts. A running query counts up to now and one with an end
		// time is fixed: start 1000 and end 1500 give 500 (the end event's snapshot still says RUNNING).
		return isStarted()
		       ? (isEnded() || getEndTime() != -1 ? getEndTime() : System.currentTimeMillis()) - getStartTime()
		       : -1;
	}

	@Override
	public int hashCode() {
		// The ID-only hash stays consistent with equals, which also compares kernel ID, user, DB,
		// query text and the reasoning flag.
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
		else if (!(obj instanceof QueryInfo)) {
			return false;
		}
		QueryInfo that = (QueryInfo) obj;
		return Objects.equal(getKernelID(), that.getKernelID())
				&& Objects.equal(getID(), that.getID())
				&& Objects.equal(getUser(), that.getUser())
				&& Objects.equal(getDBName(), that.getDBName())
				&& Objects.equal(getQuery(), that.getQuery())
				&& isReasoningEnabled() == that.isReasoningEnabled();
	}

	@Override
	public String toString() {
		// %n puts the query text on its own line after the summary.
		return String.format("Query(%s, %s, DB=%s, User=%s, Reasoning=%s, Started=%6$tF %6$tr, Elapsed=%7$s, Timeout=%8$s):%n%9$s",
		                     getKernelID(),
		                     getID(),
		                     getDBName(),
		                     getUser(),
		                     isReasoningEnabled(),
		                     getStartTime(),
		                     DurationFormat.LONG.format(getExecutionTime()),
		                     DurationFormat.LONG.format(getTimeout()),
		                     getQuery());
	}

    @Override
    public abstract Status getStatus();

    @Override
	public boolean isManaged() {
		return true;
	}
}
