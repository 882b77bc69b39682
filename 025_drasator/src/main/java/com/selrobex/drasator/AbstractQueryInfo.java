/*
 * Derives a query's lifecycle state and elapsed time from the start and end timestamps that
 * subclasses supply, treating NO_TIME as an absent timestamp. It also defines equality, hashing
 * and a text form from the other getters.
 */
package com.selrobex.drasator;

import com.selrobex.common.timer.DurationFormat;
import com.google.common.base.Objects;

public abstract class AbstractQueryInfo implements QueryInfo {
	@Override
	public boolean isStarted() {
		return getStartTime() != NO_TIME;
	}

	@Override
	public boolean isEnded() {
		return getEndTime() != NO_TIME;
	}

	@Override
	public boolean isRunning() {
		return isStarted() && !isEnded();
	}

	@Override
	public long getExecutionTime() {
		// A running query is measured against the current clock, so the value grows between calls.
		// For example, start 1000 and end 4000 give 3000, and a query that never started gives -1.
		return isStarted() ? (isEnded() ? getEndTime() : System.currentTimeMillis()) - getStartTime() : -1;
	}

	@Override
	public int hashCode() {
		// Hashing uses only the ID, which equals also compares, so equal objects hash alike.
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
		            && Objects.equal(getDB(), that.getDB())
		            && Objects.equal(getQuery(), that.getQuery())
		            && Objects.equal(getReasoningType(), that.getReasoningType());
	}

	@Override
	public String toString() {
		return String.format("Query(%s, %s, DB=%s, User=%s, Reasoning=%s, Started=%6$tF %6$tr, Elapsed=%7$s, Timeout=%8$s):%n%9$s",
		                     getKernelID(),
				        getID(),
				        getDB(),
				        getUser(),
				        getReasoningType(),
				        getStartTime(),
		                  DurationFormat.LONG.format(getExecutionTime()),
		                  DurationFormat.LONG.format(getTimeout()),
				        getQuery());
	}
}
