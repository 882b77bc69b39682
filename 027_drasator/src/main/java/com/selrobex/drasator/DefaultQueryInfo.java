package com.selrobex.drasator;

import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Represents an immutable snapshot of query state.
 */
public final class DefaultQueryInfo extends AbstractQueryInfo implements Serializable {

    /**
     * A fixed serial version keeps serialized snapshots readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private final String mID;
    private final String mQuery;
    private final String mDB;
    private final String mUser;
    private final ReasoningType mReasoningType;
    /**
     * Times are milliseconds on the System.currentTimeMillis clock. NO_TIME (-1L) means the time
     * is not set.
     */
    private final long mStartTime;
    private final long mEndTime;
    private final long mTimeout;

    /**
     * Construct a representation of a query.
     *
     * @param theID             the query ID
     * @param theQuery          the query text
     * @param theDB             the database
     * @param theUser           the user
     * @param theReasoningType  the reasoning type
     * @param theStartTime      the start time
     * @param theEndTime        the end time, can be -1L
     * @param theTimeout        the query timeout
     */
    public DefaultQueryInfo(final String theID,
                            final String theQuery,
                            final String theDB,
                            final String theUser,
                            final ReasoningType theReasoningType,
                            final long theStartTime,
                            final long theEndTime,
                            final long theTimeout) {
        mID = theID;
        mQuery = theQuery;
        mDB = theDB;
        mUser = theUser;
        mReasoningType = theReasoningType;
        mStartTime = theStartTime;
        mEndTime = theEndTime;
        mTimeout = theTimeout;

        // This runs after the fields are set, because isStarted and isEnded read the getters. A
        // start of -1 with an end of 5 is rejected with IllegalArgumentException. No other field
        // is validated, yet a null ID breaks hashCode and equals.
        Preconditions.checkArgument(isStarted() || !isEnded(), "Cannot have a query that did not start but ended");
    }

    @Override
    public String getID() {
        return mID;
    }

    @Override
    public String getQuery() {
        return mQuery;
    }

    @Override
    public String getDB() {
        return mDB;
    }

    @Override
    public String getUser() {
        return mUser;
    }

    @Override
    public ReasoningType getReasoningType() {
        return mReasoningType;
    }

    @Override
    public long getStartTime() {
        return mStartTime;
    }

    @Override
    public long getEndTime() {
        return mEndTime;
    }

    @Override
    public long getTimeout() {
        return mTimeout;
    }
}
