/*
 * Records one query's identity, text, reasoning schema, timings and status from values the caller
 * supplies, rather than by following a live query. The two shorter constructors fill in a query
 * type of SPARQL and delegate to the full one. One of them also sets an empty kernel ID, and the
 * other parses the status from its name. The full constructor rejects a null status and a query
 * that ended without starting. Execution time, equality and the string form come from
 * AbstractQueryInfo, which builds them on these getters.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.process.ProcessInfo;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * <p>A simple, serializable implementation of {@link QueryInfo} holding fixed query details.</p>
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
	protected long mPreExecutionTime;
	protected long mTimeout;
	protected Status mStatus;
	/**
	 * Transient and never set here, so it is null after construction and after deserialization;
	 * getMetadata turns that null into an empty map.
	 */
	protected transient Map<QueryMetadataKey, String> mMetadata;

	public DefaultQueryInfo(String theID,
	                        String theQuery,
							String theDB,
	                        String theUser,
							String theReasoningSchema,
							long theStartTime,
							long theEndTime,
	                        long thePreExecutionTime,
	                        long theTimeout,
	                        Status theStatus) {
		// The kernel ID defaults to the empty string and the query type to SPARQL.
		this("", theID, "SPARQL", theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, thePreExecutionTime, theTimeout, theStatus);
	}

	public DefaultQueryInfo(String theKernelID,
							String theID,
							String theQuery,
							String theDB,
							String theUser,
							String theReasoningSchema,
							long theStartTime,
							long theEndTime,
							long thePreExecutionTime,
							long theTimeout,
							String theStatus) {
		// The status arrives as a name and is turned into a Status through valueOf before
		// delegation; the query type defaults to SPARQL.
		this(theKernelID, theID, "SPARQL", theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, thePreExecutionTime, theTimeout, Status.valueOf(theStatus));
	}

	public DefaultQueryInfo(String theKernelID,
							String theID,
							String theQueryType,
	                        String theQuery,
							String theDB,
	                        String theUser,
							String theReasoningSchema,
							long theStartTime,
							long theEndTime,
	                        long thePreExecutionTime,
	                        long theTimeout,
	                        Status theStatus) {
		mKernelID = theKernelID;
		mID = theID;
		mQueryType = theQueryType;
		mQuery = theQuery;
		mDB = theDB;
		mUser = theUser;
		mReasoningSchema = theReasoningSchema;
		mStartTime = theStartTime;
		mEndTime = theEndTime;
		mPreExecutionTime = thePreExecutionTime;
		mTimeout = theTimeout;
		// A null status fails here with NullPointerException, before the start/end check below
		// runs.
		mStatus = Preconditions.checkNotNull(theStatus, "Status cannot be null");

		// Runs after every field is assigned, so the started and ended tests see the final values;
		// a query reported as ended but never started throws IllegalArgumentException.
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
		// Compares by reference: reasoning counts as off only when the stored schema is the very
		// Schemas.NULL instance.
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
	public long getPreExecutionTime() {
		return mPreExecutionTime;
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
		// The constructor rejects null, so a null here can only come from a subclass assigning the
		// protected field.
		if (mStatus == null) {
			return null;
		}
		else {
			return mStatus.toProcessStatus();
		}
	}

	@Override
	public String getQueryType() {
		return mQueryType;
	}

	/**
	 * No plan or progress is kept, so this and progress() are always empty.
	 */
	@Override
	public Optional<String> getRenderedPlan() {
		return Optional.empty();
	}

	@Override
	public Optional<Progress> progress() {
		return Optional.empty();
	}

	@Override
	public Map<QueryMetadataKey, String> getMetadata() {
		return mMetadata != null ? mMetadata : Collections.emptyMap();
	}
}
