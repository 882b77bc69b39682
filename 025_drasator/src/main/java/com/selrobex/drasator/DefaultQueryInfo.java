/*
 * Holds one query's metadata in final fields that are fixed at construction and reported through
 * the getters, so an instance's lifecycle state never changes after it is built.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Preconditions;

import java.io.Serializable;

public final class DefaultQueryInfo extends AbstractQueryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mKernelID;
	private final String mID;
	private final String mQuery;
	private final String mDB;
	private final String mUser;
	private final ReasoningType mReasoningType;
	/**
	 * These times are compared against NO_TIME (-1) to decide whether the query started or ended.
	 */
	private final long mStartTime;
	private final long mEndTime;
	private final long mTimeout;

	public DefaultQueryInfo(final String theID,
	                        final String theQuery,
	                        final String theDB,
	                        final String theUser,
	                        final ReasoningType theReasoningType,
	                        final long theStartTime,
	                        final long theEndTime,
	                        final long theTimeout) {
		// Delegates with an empty kernel ID, so instances built this way compare equal only to
		// infos whose kernel ID is also empty.
		this("", theID, theQuery, theDB, theUser, theReasoningType, theStartTime, theEndTime, theTimeout);
	}

	public DefaultQueryInfo(final String theKernelID,
	                         final String theID,
	                         final String theQuery,
	                         final String theDB,
	                         final String theUser,
	                         final ReasoningType theReasoningType,
	                         final long theStartTime,
	                         final long theEndTime,
	                         final long theTimeout) {
		mKernelID = theKernelID;
		mID = theID;
		mQuery = theQuery;
		mDB = theDB;
		mUser = theUser;
		mReasoningType = theReasoningType;
		mStartTime = theStartTime;
		mEndTime = theEndTime;
		mTimeout = theTimeout;

		// This check runs after every field is set because isStarted and isEnded read the fields
		// through the getters. An end time paired with a start of NO_TIME fails with
		// IllegalArgumentException, while start 1000 with end NO_TIME passes as a running query.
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
