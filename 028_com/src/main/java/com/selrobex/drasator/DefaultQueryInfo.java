/*
 * Holds one query's metadata: its ids, text, type, database, user, reasoning schema, times,
 * timeout and status. The two shorter constructors delegate to the full one and fix the query type
 * to SPARQL. The first also uses an empty kernel id. The second turns a status name into a Status
 * with valueOf, which throws IllegalArgumentException for an unknown name. End time, timeout and
 * status are protected and non-final, so subclasses may change them after construction.
 */
package com.selrobex.drasator;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * <p>A Default, simple, bean implementation of a {@link QueryInfo}.</p>
 *
 */
public class DefaultQueryInfo extends AbstractQueryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mKernelID;
	private final String mID;
	private final String mQueryType;
	private final String mQuery;
	private final String mDB;
	private final String mUser;
	private final String mReasoningSchema;
	private final long mStartTime;
	protected long mEndTime;
	protected long mTimeout;
	protected QueryInfo.Status mStatus;

	/**
	 * Creates a query info with an empty kernel id; query type is SPARQL.
	 *
	 * @see #DefaultQueryInfo(String, String, String, String, String, String, String, long, long, long, QueryInfo.Status)
	 */
	public DefaultQueryInfo(String theID, String theQuery, String theDB, String theUser, String theReasoningSchema, long theStartTime, long theEndTime, long theTimeout, QueryInfo.Status theStatus) {
		this("", theID, "SPARQL", theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, theTimeout, theStatus);
	}

	public DefaultQueryInfo(String theKernelID, String theID, String theQuery, String theDB, String theUser, String theReasoningSchema, long theStartTime, long theEndTime, long theTimeout, String theStatus) {
		this(theKernelID, theID, "SPARQL", theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, theTimeout, QueryInfo.Status.valueOf(theStatus));
	}

	public DefaultQueryInfo(String theKernelID, String theID, String theQueryType, String theQuery, String theDB, String theUser, String theReasoningSchema, long theStartTime, long theEndTime, long theTimeout, QueryInfo.Status theStatus) {
		mKernelID = theKernelID;
		mID = theID;
		mQueryType = theQueryType;
		mQuery = theQuery;
		mDB = theDB;
		mUser = theUser;
		mReasoningSchema = theReasoningSchema;
		mStartTime = theStartTime;
		mEndTime = theEndTime;
		mTimeout = theTimeout;
		// A null status fails here with a NullPointerException carrying this message.
		mStatus = Preconditions.checkNotNull(theStatus, "Status cannot be null");
		// This check runs after every field is set, so the inherited isStarted and isEnded see the
		// final values. It rejects a query that counts as ended without having started.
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
		// The schema is compared by reference, not with equals. Only the Schemas.NULL instance
		// itself means reasoning is off, and any other string, even an equal one, counts as
		// enabled.
		return mReasoningSchema != Schemas.NULL;
	}

	@Override
	public String getReasoningSchema() {
		return mReasoningSchema;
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
	public QueryInfo.Status getStatus() {
		return mStatus;
	}

	@Override
	public String getQueryType() {
		return mQueryType;
	}
}
