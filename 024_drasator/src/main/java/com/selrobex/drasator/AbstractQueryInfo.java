/*
 * Supplies shared QueryInfo behaviour built only on the subclass's accessors: elapsed time from
 * the start and end times, equality and hashing by identity fields, a formatted dump, and a
 * managed flag that is always true. Every result reflects what those accessors return at the
 * moment of the call.
 */
package com.selrobex.drasator;

import com.selrobex.common.timer.DurationFormat;
import com.google.common.base.Objects;

/**
 * Base class for common query info implementations
 */
public abstract class AbstractQueryInfo implements QueryInfo {
	@Override
	public long getExecutionTime() {
		// Returns -1 before the query starts, measures up to now while it runs, and up to the end
		// time once it has ended; e.g. start 1000 and end 1600 gives 600.
		return isStarted() ? (isEnded() ? getEndTime() : System.currentTimeMillis()) - getStartTime() : -1;
	}

	@Override
	public int hashCode() {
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

		if (!(obj instanceof QueryInfo)) {
			return false;
		}

		final QueryInfo that = (QueryInfo) obj;

		// Status, times and timeout do not affect equality, so two snapshots of the same query
		// taken at different moments compare equal.
		return Objects.equal(getKernelID(), that.getKernelID())
			&& Objects.equal(getID(), that.getID())
			&& Objects.equal(getUser(), that.getUser())
			&& Objects.equal(getDBName(), that.getDBName())
			&& Objects.equal(getQuery(), that.getQuery())
			&& Objects.equal(isReasoningEnabled(), that.isReasoningEnabled());
	}

	@Override
	public String toString() {
		// %6$ is reused for the start date and time, and %n puts the query text on its own line
		// after the header.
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
