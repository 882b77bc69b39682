package com.selrobex.drasator.search;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ThrowingSupplier;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.lucene.search.NumericRangeQuery;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An object which connects Waldo to the SNARL Resource system</p>
 *
 */
final class ConnectableSearchIndex implements Connectable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableSearchIndex.class);
	
	/**
	 * The search index state
	 */
	private final SearchIndexState mSearchIndexState;

	/**
	 * The indexing strategy used for creating documents
	 */
	private final IndexingStrategy mIndexingStrategy;

	/**
	 * The underlying search index
	 */
	private final SearchIndex mSearchIndex;

	/**
	 * The database options
	 */
	private final ConnectableMetadata mOptions;

	/**
	 * A connection supplier
	 */
	private final ThrowingSupplier<IndexConnection, IndexException> mConnSupplier;

	/**
	 * Job scheduler for executing asynchronous tasks.
	 */
	private final Scheduler mScheduler;

	/**
	 * The name of the database for which this will be used
	 */
	private final String mName;

	/**
	 * When true, close() writes the in-memory state back into the database options; a failed write
	 * there is only logged.
	 */
	private boolean mStateNeedsSave = false;

	/**
	 * State indicator, initialized, closed
	 */
	private boolean mInitialized = false, mClosed = false;

	/**
	 * <p>Instantiate a new instance</p>
	 *
	 * @param theIndex the underlying search index
	 * @param theState the state of the search index
	 * @param theIndexingStrategy the indexing strategy used for creating documents
	 * @param theOptions the database options
	 * @param theConnectionSupplier a supplier of connections to the RDF index
	 * @param theScheduler the scheduler for asynchronous tasks
	 */
	public ConnectableSearchIndex(final SearchIndex theIndex,
	                              final SearchIndexState theState,
	                              final IndexingStrategy theIndexingStrategy,
	                              final ConnectableMetadata theOptions,
	                              final ThrowingSupplier<IndexConnection, IndexException> theConnectionSupplier,
	                              final Scheduler theScheduler) {
		// The database name is also the Quartz group for every job and trigger made here, so
		// close() can cancel exactly this database's jobs by group.
		mName = theOptions.get().get(DatabaseOptions.NAME);

		mSearchIndex = theIndex;
		mIndexingStrategy = theIndexingStrategy;
		mOptions = theOptions;
		mConnSupplier = theConnectionSupplier;
		mScheduler = theScheduler;
		mSearchIndexState = theState;
	}

	/**
	 * @see com.selrobex.drasator.db.Connectable#initialize()
	 */
	@Override
	public void initialize() throws Exception {
		// Calling this again is a no-op once initialized, but a closed index can never be
		// initialized again.
		Preconditions.checkState(!mClosed, "Cannot initialize a closed search index");

		if (!mInitialized) {
			initSearchIndexing();
			mInitialized = true;
		}
	}

	/**
	 * <p>An optimize request signals that the search index should be rebuilt from scratch.</p>
	 *
	 * @see com.selrobex.drasator.db.Connectable#optimize()
	 */
	@Override
	public void optimize() throws Exception {
		Preconditions.checkState(!mClosed, "Cannot use a closed search index");
		Preconditions.checkState(mInitialized, "Must be initialized");

		// Reaches reindex(), which returns at once when the state is CLEAN, so an index is rebuilt
		// only when its state is not CLEAN.
		reindex();
	}

	@Override
	public void backup(Backup.BackupSink theBackupSink) throws Exception {
		Preconditions.checkState(!mClosed, "Cannot use a closed search index");
		Preconditions.checkState(mInitialized, "Must be initialized");
		Preconditions.checkNotNull(theBackupSink, "Backup location cannot be null");
	}

	/**
	 * @see com.selrobex.common.base.Closeable#close()
	 */
	@Override
	public void close() throws Exception {
		// The flag is set before anything can throw, so a second close() does nothing even if the
		// first one failed partway.
		if (!mClosed) {
			mClosed = true;
			mSearchIndex.close();
			try {
				// Removes every job still pending in this database's group, so no reindex job runs
				// against the closed search index.
				mScheduler.deleteJobs(Lists.newArrayList(mScheduler.getJobKeys(GroupMatcher.jobGroupEquals(mName))));
			}
			catch (SchedulerException e) {
				// A scheduler that is already shut down is expected during server shutdown and is
				// not worth a warning; any other Quartz error is logged.
				if (!e.getMessage().equals("The Scheduler has been shutdown.")) {
					LOGGER.warn("Search index closing but cannot cancel jobs due to a Quartz error.", e);
				}
			}

			if (mStateNeedsSave) {
				try {
					mOptions.set(SearchOptions.SEARCH_INDEX_STATE, mSearchIndexState.get());
				}
				catch (DrasatorException e) {
					LOGGER.warn("Search index state for {} was not persisted into system catalog.  Run optimize on the database to update the state.", mName);
				}
			}
		}
	}

	/**
	 * <p>Open a connection to the search index</p>
	 *
	 * @param theConnectionParams the parameters used to create the connection
	 * @return The connected search index connection
	 */
	@Override
	public ConnectableSearchConnection openConnection(final ConnectionContext theConnectionParams) throws SearchException {
		Preconditions.checkState(mInitialized, "Search index must be initialized");
		Preconditions.checkState(!mClosed, "Cannot use a closed search index");

		IndexConnection aConn = theConnectionParams.require(IndexConnection.class);

		SearchIndexConnection sConn = mSearchIndex.openConnection();

		// The mode is compared ignoring case, so "SYNC" and "sync" both make the connection update
		// the index in the same transaction.
		return new ConnectableSearchConnectionImpl(theConnectionParams.require("name", String.class),
		                                           this,
		                                           sConn,
		                                           getOptions().get(SearchOptions.SEARCH_REINDEX_MODE).equalsIgnoreCase("sync"),
		                                           aConn, theConnectionParams.require(TransactionManager.class));
	}

	/**
	 * <p>Unless the search reindexing mode is sync, marks the search index as scheduled for reindexing, and in async
	 * mode schedules a job to reindex the given changes. This method should be called after a successful transaction
	 * to ensure that the search index is being properly updated</p>
	 *
	 * @param theClearFirst  whether or not the search index should be cleared before indexing
	 * @param theChanges the changes to apply
	 * @return the semaphore of the scheduled job, or null if no job was scheduled
	 */
	Semaphore maybeReindex(final boolean theClearFirst, final List<Change> theChanges) {
		// In sync mode nothing is scheduled and null is returned. Any other mode first marks the
		// state SCHEDULE. Only async queues a job here; in cron mode the periodic job does the
		// work.
		if (!getOptions().get(SearchOptions.SEARCH_REINDEX_MODE).equalsIgnoreCase("sync")) {
			// can't be in a valid state or we cannot schedule any work to do
			changeSearchIndexState(SearchIndexStateEvent.SCHEDULE);

			if (getOptions().get(SearchOptions.SEARCH_REINDEX_MODE).equalsIgnoreCase("async")) {
				return scheduleSearchReindex(theClearFirst, theChanges);
			}
		}

		return null;
	}

	/**
	 * @return the options for the database
	 */
	private Metadata getOptions() {
		return mOptions.get();
	}

	/**
	 * <p>Return the current search index state.  Reflects whether or not the index is valid, and how it can be updated.</p>
	 * @return  the state of the search index
	 */
	synchronized SearchIndexValidState getSearchIndexState() {
		return mSearchIndexState.get();
	}

	/**
	 * <p>Set the state of the search index and store it in the database options</p>
	 *
	 * @param theState the state of the search index
	 */
	synchronized void setSearchIndexState(SearchIndexValidState theState) {
		mSearchIndexState.set(theState);
		try {
			// A failed write is only logged at debug, so the in-memory state and the stored option
			// can differ until the next successful write.
			mOptions.set(SearchOptions.SEARCH_INDEX_STATE, theState);
		}
		catch (DrasatorException e) {
			LOGGER.debug("Failed to update search index state", e);
		}
	}

	/**
	 * <p>Update the search index state by executing the state transition based on the specified event</p>
	 *
	 * @param theEvent        the event triggering the state alteration
	 */
	synchronized void changeSearchIndexState(SearchIndexStateEvent theEvent) {
		try {
			// The transition runs before the catalog write. Any exception, including a rejected
			// transition, is swallowed and logged at debug, so callers never learn that the state
			// did not change.
			mSearchIndexState.transition(theEvent.transition());
			// Update it in system catalog
			mOptions.set(SearchOptions.SEARCH_INDEX_STATE, mSearchIndexState.get());
		}
		catch (Exception e) {
			LOGGER.debug("Failed to update search index state", e);
		}
	}

	/**
	 * <p>Initializes Waldo based on the search indexing parameters used to create the database</p>
	 *
	 * @throws com.selrobex.drasator.search.SearchException     if there is an error creating a connection to the search index
	 * @throws com.selrobex.drasator.search.IndexingException if there is a problem indexing database data
	 */
	private void initSearchIndexing() throws SearchException, IndexingException {
		// The mode is "sync" or "async" (any case); any other value is taken to be a cron
		// expression.
		String searchReindexMode = getOptions().get(SearchOptions.SEARCH_REINDEX_MODE);
		// if async force reindexing if we don't know the state
		if (searchReindexMode.equalsIgnoreCase("async") && getSearchIndexState() != SearchIndexValidState.CLEAN) {
			// In async mode an index that is not CLEAN is rebuilt by a background job, so
			// initialize() does not wait for it.
			scheduleFullSearchReindex();
		}
		else if (searchReindexMode.equalsIgnoreCase("sync") || searchReindexMode.equalsIgnoreCase("async")) {
			// only do this if we know the index is dirty
			if (searchReindexMode.equalsIgnoreCase("sync") && getSearchIndexState() != SearchIndexValidState.CLEAN) {
				// In sync mode a dirty index is rebuilt inline, and initialize() blocks until the
				// full index is done.
				reindex();
			}
		}
		else {
			// expect the property to be a valid cron expression
			scheduleReindexJobWithCron();
		}
	}

	/**
	 * <p>Schedules a search re-index job to run immediately.</p>
	 */
	void scheduleFullSearchReindex() {
		// Check if we really need to reindex
		if (getSearchIndexState() != SearchIndexValidState.CLEAN) {
			// Create a job to run immediately
			try {
				// Identity uses the current millisecond and the database group, so close() can
				// find and delete the job.
				JobDetail aJob = JobBuilder.newJob(SearchReindexJob.class)
				                                  .withIdentity("job:" + System.currentTimeMillis(), mName)
				                                  .build();
				// The search index must be on quartz' return path
				aJob.getJobDataMap().put("index", this);

				Trigger aJobTrigger = TriggerBuilder.newTrigger()
				                                    .withIdentity("trigger:" + System.currentTimeMillis(), mName)
				                                    .startAt(new Date(System.currentTimeMillis() + 1000)) // start a second from now
				                                    .forJob(aJob)
				                                    .build();

				mScheduler.scheduleJob(aJob, aJobTrigger);
			}
			catch (SchedulerException e) {
				LOGGER.error("There was a problem with the Scheduler. The request will be ignored", e);
			}
		}
	}

	/**
	 * Schedules an incremental reindex of the given changes. Returns the job's semaphore, or null
	 * when the state is CLEAN or scheduling failed; in that case a full reindex is queued instead.
	 */
	private Semaphore scheduleSearchReindex(final boolean theClearFirst, final List<Change> theChangesToReindex) {
		// Check if we really need to reindex
		if (getSearchIndexState() != SearchIndexValidState.CLEAN) {
			// Create a job to run immediately
			try {
				JobDetail aJob = JobBuilder.newJob(AsyncReindexJob.class)
				                           .withIdentity("job:" + System.currentTimeMillis(), mName)
				                           .build();
				// It has one permit, and the same instance goes into the job data under "barrier"
				// and back to the caller of maybeReindex().
				Semaphore aSemaphore = new Semaphore(1);
				// The search index must be on quartz' return path
				aJob.getJobDataMap().put("index", this);
				aJob.getJobDataMap().put("clearFirst", theClearFirst);
				aJob.getJobDataMap().put("data", theChangesToReindex);
				aJob.getJobDataMap().put("barrier", aSemaphore);

				Trigger aJobTrigger = TriggerBuilder.newTrigger()
				                                    .withIdentity("trigger:" + System.currentTimeMillis(), mName)
				                                    .startAt(new Date(System.currentTimeMillis() + 10))
				                                    .forJob(aJob)
				                                    .build();
				mScheduler.scheduleJob(aJob, aJobTrigger);
				return aSemaphore;
			}
			catch (SchedulerException e) {
				// If the incremental job cannot be queued, the changes are not kept; a full
				// rebuild is queued in their place and null is returned.
				LOGGER.error("There was a problem with the Scheduler. The request will be ignored and a full index will be performed", e);

				scheduleFullSearchReindex();
			}
		}
		return null;
	}

	/**
	 * <p>Schedule the search reindexing job to be run in accordance with the given cron expression.  A cron
	 * expression that cannot be parsed is logged and ignored.</p>
	 *
	 * @throws SearchException if there is a problem scheduling the task
	 */
	private void scheduleReindexJobWithCron() throws SearchException {
		// In cron mode the reindex mode option itself holds the cron expression.
		String theCronExpression = getOptions().get(SearchOptions.SEARCH_REINDEX_MODE);
		try {
			CronExpression aCronExpression = new CronExpression(theCronExpression);
			JobDetail aJob = JobBuilder.newJob(SearchReindexJob.class)
			                                  .withIdentity("job:" + System.currentTimeMillis(), mName)
			                                  .build();

			// The search index must be on quartz' return path
			aJob.getJobDataMap().put("index", this);

			Trigger aJobTrigger = TriggerBuilder.newTrigger()
			                                    .withIdentity("trigger:" + System.currentTimeMillis(), mName)
			                                    .withSchedule(CronScheduleBuilder.cronSchedule(aCronExpression))
			                                    .forJob(aJob)
			                                    .build();

			mScheduler.scheduleJob(aJob, aJobTrigger);
		}
		catch (ParseException e) {
			// A bad cron expression does not fail initialize(); no periodic job exists afterwards.
			LOGGER.warn("There was a problem parsing the cron expression. The request will be ignored, parse error was: " + e.getMessage());
		}
		catch (SchedulerException e) {
			LOGGER.error("There was a problem with the Scheduler. The request will be ignored", e);
			// Scheduler errors, unlike parse errors, make initialize() fail.
			throw new SearchException(e);
		}
	}

	/**
	 * <p>Does a complete index of the database.  This may take a while depending on dataset size.</p>
	 *
	 * @throws SearchException     if there was a problem executing a search change
	 * @throws com.selrobex.drasator.search.IndexingException if there was a problem indexing other data
	 */
	void reindex() throws SearchException, IndexingException {
		// The state moves away from CLEAN only through SCHEDULE and the like, so a CLEAN index
		// needs no rebuild.
		if (getSearchIndexState() == SearchIndexValidState.CLEAN) {
			return;
		}

		long s = System.currentTimeMillis();
		final SearchIndexConnection aConn = mSearchIndex.openConnection();
		IndexConnection aIdxConn = null;
		try {
			aIdxConn = mConnSupplier.get();
			IndexReader aReader = aIdxConn.getReader();
			// The search transaction opens only after the RDF reader is obtained; any indexing,
			// search or index failure before commit rolls it back.
			aConn.begin();
			mIndexingStrategy.index(aConn, aReader);
			aConn.commit();
		}
		catch (IndexingException e) {
			aConn.rollback();
			throw e;
		}
		catch (SearchException e) {
			aConn.rollback();
			throw e;
		}
		catch (IndexException e) {
			aConn.rollback();
			// Index errors reach callers as IndexingException, which keeps the thrown types to
			// those declared.
			throw new IndexingException(e);
		}
		finally {
			// The RDF connection is closed quietly first; closing the search connection may still
			// throw.
			IndexUtils.closeQuietly(aIdxConn);
			aConn.close();
		}

		long e = System.currentTimeMillis();

		LOGGER.debug("Time to index: {}", (e - s));

		// The state advances only after a successful commit; on any exception it stays as it was,
		// so a later call tries again.
		changeSearchIndexState(SearchIndexStateEvent.EXECUTE);
	}

	/**
	 * <p>Updates the search index from the RDF data given</p>
	 * @param theChanges  A collection of changes to apply to the search index
	 * @param theClearFirst  if the search index should be cleared prior to indexing
	 * @throws IndexException if there was a problem accessing the RDF index data
	 * @throws SearchException if there was a problem indexing the data
	 * @throws java.io.IOException there was an error reading the data from the RDF index
	 * @throws IndexingException if there was a problem indexing other data
	 */
	void reindex(final List<Change> theChanges, final boolean theClearFirst) throws IndexException, SearchException, IOException, IndexingException {
		if (getSearchIndexState() == SearchIndexValidState.CLEAN) {
			return;
		}
		SearchIndexConnection aSearchConn = null;
		IndexConnection aIdxConn = null;
		try {
			aSearchConn = mSearchIndex.openConnection();
			aSearchConn.begin();
			// The changes are applied inside one search transaction, which commits only if all of
			// them succeed.
			aIdxConn = mConnSupplier.get();
			reindex(aIdxConn, aSearchConn, theChanges, theClearFirst);
			aSearchConn.commit();

			// Like the full reindex, the state moves only after commit.
			changeSearchIndexState(SearchIndexStateEvent.EXECUTE);
		}
		finally {
			IndexUtils.closeQuietly(aIdxConn);
			if (aSearchConn != null) {
				try {
					aSearchConn.close();
				}
				catch (SearchException e) {
					LOGGER.warn("An error occurred closing a connection to the search index", e);
				}
			}
		}
	}

	/**
	 * Changes are applied in list order, and clearFirst wipes the search index before the first
	 * one. The search connection belongs to the caller, which must have begun its transaction and
	 * must commit it.
	 */
	void reindex(final IndexConnection theIdxConn, final SearchIndexConnection theSearchConn, final List<Change> theChanges, final boolean theClearFirst) throws IOException, IndexingException {
		if (getSearchIndexState() == SearchIndexValidState.CLEAN) {
			return;
		}
		IndexReader aReader = null;
		try {
			aReader = theIdxConn.getReader();
			if (theClearFirst) {
				theSearchConn.deleteAll();
			}
			for (Change aChange : theChanges) {
				IndexChange aType = (IndexChange) aChange.getChangeType();
				switch (aType) {
					case Add:
						// index only those elements which changed
						mIndexingStrategy.index(theSearchConn, aReader, (StatementSource) aChange.getChange());
						break;
					case Remove:
						delete(aReader, theSearchConn, (StatementSource) aChange.getChange());
						break;
					case ClearContext:
						Resource aContext = ((StatementSource) aChange.getChange()).getContext();
						if (aContext != null) {
							final long aId = aReader.getMappings().getID(aContext);
							// Deletes every document whose "context" equals the context's ID. With
							// min and max both aId and both ends inclusive, the range is a single
							// value: an ID of 42 gives [42, 42].
							theSearchConn.deleteDocuments(NumericRangeQuery.newLongRange("context",
							                                                             Integer.MAX_VALUE,
							                                                             aId, aId,
							                                                             true, true));
						}
						else {
							// if no context is given, remove all statements indicated by this source
							delete(aReader, theSearchConn, (StatementSource) aChange.getChange());
						}
						break;
					case ClearAll:
						// A ClearAll in the middle of the list also wipes what earlier changes in
						// this same list indexed.
						theSearchConn.deleteAll();
						break;
				}
			}
		}
		finally {
			// Only the reader opened here is closed; both connections stay open for the caller.
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * <p>Delete the values in the search index that reflect the change data given</p>
	 *
	 * @param aReader         the RDF index reader currently being used
	 * @param theSearchConn   the search index connection currently being used
	 * @param theChange       the statement change to remove
	 * @throws java.io.IOException there is a problem deleting data from the underlying search index
	 * @throws com.selrobex.drasator.search.IndexingException when there was a problem indexing on update
	 */
	private void delete(final IndexReader aReader, final SearchIndexConnection theSearchConn, final StatementSource theChange) throws IOException, IndexingException {
		try {
			StatementIteration<? extends Exception> aIteration = theChange.iteration();
			while (aIteration.hasNext()) {
				Statement aStmt = aIteration.next();
				// Deletes by the statement object's ID in the "id" field, so every document for
				// that object goes, not only this one statement's part.
				final long aId = aReader.getMappings().getID(aStmt.getObject());
				theSearchConn.deleteDocuments(NumericRangeQuery.newLongRange("id",
				                                                             Integer.MAX_VALUE,
				                                                             aId, aId,
				                                                             true, true));
			}
		}
		catch (Exception e) {
			// IOException and IndexingException are rethrown unchanged; any other failure,
			// including iteration errors, is wrapped in an IOException.
			Throwables.propagateIfInstanceOf(e, IOException.class);
			Throwables.propagateIfInstanceOf(e, IndexingException.class);
			throw new IOException(e);
		}
	}
}
