/*
 * Derives a query's lifecycle state and elapsed time from the start and end times a subclass
 * supplies, with NO_TIME meaning unset. isRunning and getExecutionTime build on isStarted and
 * isEnded, and equality, hashing and text use the same getters.
 */
package com.selrobex.drasator;

import com.selrobex.common.timer.DurationFormat;
import com.google.common.base.Objects;

/**
 * <p>Abstract base class for {@link QueryInfo} implementations for common functionality.</p>
 * 
 */
public abstract class AbstractQueryInfo implements QueryInfo {

    /**
     * @return {@inheritDoc}
     */
    @Override
    public boolean isStarted() {
        return getStartTime() != NO_TIME;
    }
    
    /**
     * @return {@inheritDoc}
     */
    @Override
    public boolean isEnded() {
        return getEndTime() != NO_TIME;
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public boolean isRunning() {
        return isStarted() && !isEnded();
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public long getExecutionTime() {
        // A running query is measured against the clock: start 1000, no end, now 4000 gives 3000.
        // A query that has not started gives NO_TIME.
        return isStarted() ? (isEnded() ? getEndTime() : System.currentTimeMillis()) - getStartTime() : NO_TIME;
    }

    @Override
    public int hashCode() {
        // Only the ID is hashed; equal objects share an ID, so this agrees with equals.
        return getID().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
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

        // Times and timeout are ignored; the ID must be non-null, while the other fields may be
        // null.
        return getID().equals(that.getID())
            && Objects.equal(getUser(), that.getUser())
            && Objects.equal(getDB(), that.getDB())
            && Objects.equal(getQuery(), that.getQuery())
            && Objects.equal(getReasoningType(), that.getReasoningType());
    }

    @Override
    public String toString() {
        // Argument 5 is reused so the start time prints as both date and time.
        return String.format("Query(%s, DB=%s, User=%s, Reasoning=%s, Started=%5$tF %5$tr, Elapsed=%6$s, Timeout=%7$s):%n%8$s",
                             getID(), getDB(), getUser(), getReasoningType(), getStartTime(),
                             DurationFormat.LONG.format(getExecutionTime()), DurationFormat.LONG.format(getTimeout()), getQuery());
    }
}
