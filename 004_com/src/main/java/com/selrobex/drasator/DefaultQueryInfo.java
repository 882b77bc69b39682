/*
 * Serializable record of one query's details, fixed at construction and returned unchanged by the
 * getters. The two shorter constructors delegate to the full one: the first supplies an empty
 * kernel ID, and the second parses the status from a string. The full constructor rejects a null
 * status and runs a start/end consistency check through isStarted and isEnded, which derive their
 * answers from the stored status.
 */
package com.selrobex.drasator;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class DefaultQueryInfo extends AbstractQueryInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Empty when the object is built through the constructor without a kernel ID.
	 */
	private final String mKernelID;
	private final String mID;
	private final String mQuery;
	private final String mDB;
	private final String mUser;
	private final boolean mReasoningEnabled;
	private final long mStartTime;
	private final long mEndTime;
	private final long mTimeout;
	private final Status mStatus;

	public DefaultQueryInfo(final String theID, final String theQuery, final String theDB, final String theUser, final boolean theReasoningFlag, final long theStartTime, final long theEndTime, final long theTimeout, final Status theStatus) {
		this("", theID, theQuery, theDB, theUser, theReasoningFlag, theStartTime, theEndTime, theTimeout, theStatus);
	}

	public DefaultQueryInfo(String theKernelID, String theID, String theQuery, String theDB, String theUser, boolean theReasoningFlag,
									long theStartTime, long theEndTime, long theTimeout, String theStatus) {
		// Status.valueOf takes the enum constant name, such as "RUNNING", not the display text
		// from toString such as "Running"; an unknown name throws IllegalArgumentException, and a
		// null one throws NullPointerException.
		this(theKernelID, theID, theQuery, theDB, theUser, theReasoningFlag, theStartTime, theEndTime, theTimeout, Status.valueOf(theStatus));
	}

	public DefaultQueryInfo(String theKernelID, String theID, String theQuery, String theDB, String theUser, boolean theReasoningFlag,
									long theStartTime, long theEndTime, long theTimeout, Status theStatus) {
		mKernelID = theKernelID;
		mID = theID;
		mQuery = theQuery;
		mDB = theDB;
		mUser = theUser;
		mReasoningEnabled = theReasoningFlag;
		mStartTime = theStartTime;
		mEndTime = theEndTime;
		mTimeout = theTimeout;
		// The status must be stored before the next check, because the isStarted and isEnded
		// defaults read it through getStatus.
		mStatus = Preconditions.checkNotNull(theStatus, "Status cannot be null");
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
