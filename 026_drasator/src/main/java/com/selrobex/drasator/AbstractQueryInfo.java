/*
 * Supplies the parts of a query description that can be worked out from the QueryInfo getters
 * alone: elapsed time, identity and a printable summary. Subclasses provide the raw fields and the
 * status. getExecutionTime relies on the isStarted and isEnded defaults, which read that status,
 * so the subclass's getStatus decides whether the clock is still counting.
 */
package com.selrobex.drasator;

import com.selrobex.common.timer.DurationFormat;
import com.google.common.base.Objects;

public abstract class AbstractQueryInfo implements QueryInfo {
    /**
     * {@inheritDoc}
     */
    @Override
    public long getExecutionTime() {
        // A query that has not started gives NO_TIME. A running query is measured against the
        // current clock, so a start of 1000 with the clock at 1500 gives 500. An ended query uses
        // its end time, so the value stops growing.
        return isStarted() ?
               (isEnded() ? getEndTime() : System.currentTimeMillis()) - getStartTime() :
               NO_TIME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Only the ID is hashed. Equal objects always have equal IDs, so they also share a hash.
        return getID().hashCode();
    }

    /**
     * {@inheritDoc}
     */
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

        QueryInfo that = (QueryInfo) obj;
        // Status, times and timeout are left out, so the same query compares equal at any point in
        // its run.
        return Objects.equal(getKernelID(), that.getKernelID()) &&
               Objects.equal(getID(), that.getID()) &&
               Objects.equal(getUser(), that.getUser()) &&
               Objects.equal(getDB(), that.getDB()) &&
               Objects.equal(getQuery(), that.getQuery()) &&
               Objects.equal(isReasoningEnabled(), that.isReasoningEnabled());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Argument 6 is referenced twice so that the start time prints as both a date and a clock
        // time. Elapsed time and timeout are formatted with DurationFormat.LONG.
        return String.format("Query(%s, %s, DB=%s, User=%s, Reasoning=%s, Started=%6$tF %6$tr, Elapsed=%7$s, Timeout=%8$s):%n%9$s",
                             getKernelID(),
                             getID(),
                             getDB(),
                             getUser(),
                             isReasoningEnabled(),
                             getStartTime(),
                             DurationFormat.LONG.format(getExecutionTime()),
                             DurationFormat.LONG.format(getTimeout()),
                             getQuery());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract Status getStatus();
}
