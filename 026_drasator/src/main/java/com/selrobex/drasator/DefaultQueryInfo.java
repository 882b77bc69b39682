/*
 * Holds a fixed snapshot of one query's details that AbstractQueryInfo reports on, and can be
 * serialized. The three constructors all lead into the one that takes a Status. One of them
 * supplies an empty kernel ID, and another parses the status from a constant name. The final
 * constructor rejects a null status and then checks start against end through isStarted and
 * isEnded. Because the status is non-null by then, those two checks read only the status and not
 * the stored times.
 */
package com.selrobex.drasator;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * <p>Default immutable implementation of the {@link QueryInfo} interface. </p>
 *
 */
public final class DefaultQueryInfo extends AbstractQueryInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Empty when the object is built through the constructor that takes no kernel ID.
     */
    private final String mKernelID;
    private final String mID;
    private final String mQuery;
    private final String mDB;
    private final String mUser;
    private final boolean mReasoningEnabled;
    /**
     * Epoch milliseconds, with QueryInfo.NO_TIME (-1) meaning not available. The value is stored
     * as given and is not checked against the status.
     */
    private final long mStartTime;
    private final long mEndTime;
    /**
     * In milliseconds, where 0 means no timeout under the QueryInfo contract.
     */
    private final long mTimeout;
    private final Status mStatus;

    public DefaultQueryInfo(String theID,
                            String theQuery,
                            String theDB,
                            String theUser,
                            boolean theReasoningFlag,
                            long theStartTime,
                            long theEndTime,
                            long theTimeout,
                            QueryInfo.Status theStatus) {
        // The kernel ID becomes the empty string, not null, so equals and toString receive a real
        // value for it.
        this("", theID, theQuery, theDB, theUser, theReasoningFlag, theStartTime, theEndTime, theTimeout, theStatus);
    }

    public DefaultQueryInfo(String theKernelID,
                            String theID,
                            String theQuery,
                            String theDB,
                            String theUser,
                            boolean theReasoningFlag,
                            long theStartTime,
                            long theEndTime,
                            long theTimeout,
                            String theStatus) {
        // Status.valueOf expects the constant name, such as RUNNING, not the display text, such as
        // Running. An unknown name throws IllegalArgumentException and a null name throws
        // NullPointerException.
        this(theKernelID, theID, theQuery, theDB, theUser, theReasoningFlag, theStartTime, theEndTime, theTimeout, Status.valueOf(theStatus));
    }

    public DefaultQueryInfo(String theKernelID,
                            String theID,
                            String theQuery,
                            String theDB,
                            String theUser,
                            boolean theReasoningFlag,
                            long theStartTime,
                            long theEndTime,
                            long theTimeout,
                            Status theStatus) {
        mKernelID = theKernelID;
        mID = theID;
        mQuery = theQuery;
        mDB = theDB;
        mUser = theUser;
        mReasoningEnabled = theReasoningFlag;
        mStartTime = theStartTime;
        mEndTime = theEndTime;
        mTimeout = theTimeout;
        // This must run before the next check, because isStarted and isEnded read this status.
        mStatus = Preconditions.checkNotNull(theStatus, "Status cannot be null");
        // The check relies only on the status assigned above. The start and end times are not
        // compared with each other here.
        Preconditions.checkArgument(isStarted() || !isEnded(), "Cannot have a query that did not start but ended");
    }
    

    @Override
    public String getKernelID() {
        return mKernelID;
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
    public boolean isReasoningEnabled() {
        return mReasoningEnabled;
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

    @Override
    public Status getStatus() {
        return mStatus;
    }
}
