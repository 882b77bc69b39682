/*
 * Stores a query's description as plain fields and returns them through the QueryInfo accessors:
 * kernel ID, ID, query type and text, database, user, reasoning schema, timing, timeout and
 * status. Elapsed time, equality and formatting come from AbstractQueryInfo. The two shorter
 * constructors delegate to the full one and supply SPARQL as the query type. The first of them
 * also supplies an empty kernel ID, and the second parses the status from its name. The full
 * constructor rejects a null status and a query that reports ended without having started. End
 * time, timeout and status are protected and non-final, so subclasses can update them after
 * construction, while the other fields are fixed.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.process.ProcessInfo;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Optional;

/**
 * Default implementation of a {@link QueryInfo}
 */
public class DefaultQueryInfo extends AbstractQueryInfo implements Serializable{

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
	protected Status mStatus;

	public DefaultQueryInfo(final String theID,
	                        final String theQuery,
	                        final String theDB,
	                        final String theUser,
	                        final String theReasoningSchema,
	                        final long theStartTime,
	                        final long theEndTime,
	                        final long theTimeout,
	                        final Status theStatus) {
		// An empty string stands for the kernel ID when the caller has none.
		this("", theID, "SPARQL", theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, theTimeout, theStatus);
	}

	public DefaultQueryInfo(final String theKernelID,
	                        final String theID,
	                        final String theQuery,
	                        final String theDB,
	                        final String theUser,
	                        final String theReasoningSchema,
	                        final long theStartTime,
	                        final long theEndTime,
	                        final long theTimeout,
	                        final String theStatus) {
		// Status.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null, before the full constructor's own null check is reached.
		this(theKernelID, theID, "SPARQL", theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, theTimeout, Status.valueOf(theStatus));
	}

	public DefaultQueryInfo(final String theKernelID,
	                        final String theID,
	                        final String theQueryType,
	                        final String theQuery,
	                        final String theDB,
	                        final String theUser,
	                        final String theReasoningSchema,
	                        final long theStartTime,
	                        final long theEndTime,
	                        final long theTimeout,
	                        final Status theStatus) {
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
		// Every field is assigned before the precondition below, so the isStarted and isEnded
		// calls see the final values.
		mStatus = Preconditions.checkNotNull(theStatus, "Status cannot be null");

		// Allows not-started-and-not-ended, started-and-running, and started-and-ended; only the
		// combination ended-but-never-started is rejected with IllegalArgumentException.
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
	public String getDBName() {
		return mDB;
	}

	@Override
	public String getUser() {
		return mUser;
	}

	@Override
	public boolean isReasoningEnabled() {
		// The check is by reference, so only the Schemas.NULL instance itself means reasoning is
		// off; a different string with the same characters counts as on.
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
    public Status getStatus() {
		return mStatus;
	}

	@Override
	public ProcessInfo.Status getProcessStatus() {
		// The constructor rejects a null status, but a subclass can still assign null to the
		// protected field, and this guard returns null instead of throwing.
		if (mStatus == null) {
			return null;
		}
		return mStatus.toProcessStatus();
	}

	@Override
    public String getQueryType() {
		return mQueryType;
	}

	@Override
    public Optional<String> getRenderedPlan() {
		// This class keeps no plan; ExplainableQueryInfo overrides this to render one on demand.
		return Optional.empty();
	}

	@Override
	public Optional<Progress> progress() {
		return Optional.empty();
	}
}
