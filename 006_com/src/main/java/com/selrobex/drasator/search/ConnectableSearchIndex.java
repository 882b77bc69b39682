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
 * <p>Implementation of the {@link Connectable} interface for a {@link SearchIndex}.</p>
 *
 */
final class ConnectableSearchIndex implements Connectable {

	/**
	 * The logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableSearchIndex.class);

	/**
	 * The search index state.
	 */
	private final SearchIndexState mSearchIndexState;

	/**
	 * The strategy for indexing
	 */
	private final IndexingStrategy mIndexingStrategy;

	/**
	 * The underlying search index wrapped by this instance.
	 */
	private final SearchIndex mSearchIndex;

	/**
	 * The database options.
	 */
	private final ConnectableMetadata mOptions;

	/**
	 * A supplier to open connections to the index.
	 */
	private final ThrowingSupplier<IndexConnection, IndexException> mConnSupplier;

	/**
	 * The scheduler required to manage the search re-index jobs.
	 */
	private final Scheduler mScheduler;

	/**
	 * The name of the index
	 */
	private final String mName;

	/**
	 * Whether or not the state needs to be persisted
	 */
	private boolean mStateNeedsSave = false;

	/**
	 * Whether or not the search index is initialized
	 */
	private boolean mInitialized = false;

	/**
	 * Whether or not the search index is closed
	 */
	private boolean mClosed = false;

	/**
	 * Creates a new {@link ConnectableSearchIndex} bound to the specified {@link SearchIndex} that uses
	 * the specified strategy for indexing.
	 *
	 * @param theIndex                The index.
	 * @param theState                the index state
	 * @param theIndexingStrategy     the strategy to use for indexing
	 * @param theOptions              the database options
	 * @param theConnectionSupplier   a supplier that can be used to open a connection to the index.
	 * @param theScheduler            the scheduler used to manage the re-index jobs.
	 */
	public ConnectableSearchIndex(final SearchIndex theIndex,
	                              final SearchIndexState theState,
	                              final IndexingStrategy theIndexingStrategy,
	                              final ConnectableMetadata theOptions,
	                              final ThrowingSupplier<IndexConnection, IndexException> theConnectionSupplier,
	                              final Scheduler theScheduler) {
		mName = theOptions.get().get(DatabaseOptions.NAME);
		mSearchIndex = theIndex;
		mIndexingStrategy = theIndexingStrategy;
		mOptions = theOptions;
		mConnSupplier = theConnectionSupplier;
		mScheduler = theScheduler;
		mSearchIndexState = theState;
	}

	@Override
	public void initialize() throws Exception {
		// Initialization runs at most once; later calls are no-ops, but a closed index cannot be
		// initialized at all.
		Preconditions.checkState(!mClosed, "Cannot initialize a closed search index");
		if (!mInitialized) {
			initSearchIndexing();
			mInitialized = true;
		}
	}

	/**
	 * This is fairly heavyweight for the search indexing, and may require a complete reindex of
	 * the current graph to occur.  Running this method at other times may cause only a subset of the
	 * data to be indexed.
	 *
	 * @throws Exception
	 */
	@Override
	public void optimize() throws Exception {
		Preconditions.checkState(!mClosed, "Cannot use a closed search index");
		Preconditions.checkState(mInitialized, "Must be initialized");

		// In reindex() a CLEAN state returns at once, so optimize only does work when the state is
		// not CLEAN.
		reindex();
	}

	@Override
	public void backup(final Backup.BackupSink theBackupSink) throws Exception {
		Preconditions.checkState(!mClosed, "Cannot use a closed search index");
		Preconditions.checkState(mInitialized, "Must be initialized");

		Preconditions.checkNotNull(theBackupSink, "Backup location cannot be null");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws Exception {
		// Closing is idempotent. The index is marked closed first, so the checkState guards reject
		// further use even if the steps below fail.
		if (!mClosed) {
			mClosed = true;
			mSearchIndex.close();

			try {
				// Every job and trigger this index schedules is in the group named after the
				// database, so this removes all of its pending reindex jobs.
				mScheduler.deleteJobs(Lists.newArrayList(mScheduler.getJobKeys(GroupMatcher.jobGroupEquals(mName))));
			}
			catch (SchedulerException e) {
				// A scheduler that is already shut down is expected while shutting down and is not
				// logged; any other Quartz failure only warns.
				if (!e.getMessage().equals("The Scheduler has been shutdown.")) {
					LOGGER.warn("Search index closing but cannot cancel jobs due to a Quartz error.", e);
				}
			}

			/**
			 * Try and persist the state to the options
			 */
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

	@Override
	public ConnectableSearchConnection openConnection(final ConnectionContext theConnectionParams) throws SearchException {
		Preconditions.checkState(mInitialized, "Search index must be initialized");
		Preconditions.checkState(!mClosed, "Cannot use a closed search index");

		// The connection context must carry an IndexConnection, a "name" string and a
		// TransactionManager. Only the "sync" reindex mode, in any case, gives the connection
		// synchronous indexing.
		IndexConnection aConn = theConnectionParams.require(IndexConnection.class);

		SearchIndexConnection sConn = mSearchIndex.openConnection();

		return new ConnectableSearchConnectionImpl(theConnectionParams.require("name", String.class), this, sConn, getOptions().get(SearchOptions.SEARCH_REINDEX_MODE).equalsIgnoreCase("sync"), aConn, theConnectionParams.require(TransactionManager.class));
	}

	/**
	 * Returns null in "sync" mode. Any other mode first applies the SCHEDULE event. Only "async"
	 * then queues a job, and the returned semaphore is the one handed to that job as "barrier". In
	 * cron mode the index is left to the cron job.
	 */
	Semaphore maybeReindex(final boolean theClearFirst, final List<Change> theData) {
		if (!getOptions().get(SearchOptions.SEARCH_REINDEX_MODE).equalsIgnoreCase("sync")) {
			changeSearchIndexState(SearchIndexStateEvent.SCHEDULE);
			if (getOptions().get(SearchOptions.SEARCH_REINDEX_MODE).equalsIgnoreCase("async")) {
				// The job is queued only if the state after the SCHEDULE transition is not CLEAN;
				// otherwise this also returns null.
				return scheduleSearchReindex(theClearFirst, theData);
			}
		}

		return null;
	}

	private Metadata getOptions() {
		return mOptions.get();
	}

	/**
	 * State reads and writes synchronize on this instance, so scheduled jobs and connections see
	 * one consistent state.
	 */
	synchronized SearchIndexValidState getSearchIndexState() {
		return mSearchIndexState.get();
	}

	synchronized void setSearchIndexState(final SearchIndexValidState theState) {
		// The in-memory state is always updated. A failure to persist it to the options is only
		// logged, so the two can differ until the next successful save.
		mSearchIndexState.set(theState);
		try {
			mOptions.set(SearchOptions.SEARCH_INDEX_STATE, theState);
		}
		catch (DrasatorException e) {
			LOGGER.debug("Failed to update search index state", e);
		}
	}

	synchronized void changeSearchIndexState(final SearchIndexStateEvent theEvent) {
		try {
			// If the transition throws, the state is not persisted. Any exception is logged at
			// debug level and never reaches the caller.
			mSearchIndexState.transition(theEvent.transition());
			mOptions.set(SearchOptions.SEARCH_INDEX_STATE, mSearchIndexState.get());
		}
		catch (Exception e){
			LOGGER.debug("Failed to update search index state", e);
		}
	}

	/**
	 * This method will be called whenever a new {@link ConnectableSearchIndex} is initialized.  The logic is as follows:
	 *
	 * <ul>
	 *      <li>if the reindex mode is 'async' and the state is anything but clean, schedule a full reindex</li>
	 *      <li>if the reindex mode is anything other than 'sync' or 'async', it is treated as a cron expression
	 *      and the indexer is scheduled accordingly</li>
	 *      <li>if the reindex mode is 'sync' and the state is anything but clean, reindex immediately</li>
	 * </ul>
	 *
	 * @throws IndexingException
	 * @throws SearchException
	 */
	private void initSearchIndexing() throws SearchException, IndexingException {

		String searchReindexMode = getOptions().get(SearchOptions.SEARCH_REINDEX_MODE);
		// In "async" or "sync" mode a CLEAN index needs no work at startup. Any other mode string
		// is treated as a cron expression and scheduled whatever the state is.
		if (searchReindexMode.equalsIgnoreCase("async") && getSearchIndexState() != SearchIndexValidState.CLEAN) {
			scheduleFullSearchReindex();
		}
		else if (!searchReindexMode.equalsIgnoreCase("sync") && !searchReindexMode.equalsIgnoreCase("async")) {
			scheduleReindexJobWithCron();
		}
		else if (searchReindexMode.equalsIgnoreCase("sync") && getSearchIndexState() != SearchIndexValidState.CLEAN) {
			reindex();
		}
	}

	void scheduleFullSearchReindex() {
		if (getSearchIndexState() != SearchIndexValidState.CLEAN) {
			try {
				// The job is placed in the database's group so close() can delete it. The job data
				// map hands this instance to the job as "index".
				final JobDetail aJob = JobBuilder.newJob(SearchReindexJob.class)
				                                 .withIdentity("job:" + System.currentTimeMillis(), mName)
				                                 .build();
				aJob.getJobDataMap().put("index", this);

				final Trigger aJobTrigger = TriggerBuilder.newTrigger()
				                                          .withIdentity("trigger:" + System.currentTimeMillis(), mName)
				                                          .startAt(new Date(System.currentTimeMillis() + 1000))
				                                          .forJob(aJob)
				                                          .build();

				mScheduler.scheduleJob(aJob, aJobTrigger);
			}
			catch (SchedulerException e) {
				LOGGER.error("There was a problem with the Scheduler. The request will be ignored", e);
			}
		}
	}

	private Semaphore scheduleSearchReindex(final boolean theClearFirst,
	                                        final List<Change> theChangesToReindex) {
		if (getSearchIndexState() != SearchIndexValidState.CLEAN) {
			try {
				final JobDetail aJob = JobBuilder.newJob(AsyncReindexJob.class)
				                                 .withIdentity("job:" + System.currentTimeMillis(), mName)
				                                 .build();
				// The semaphore goes to the job as "barrier" and is returned to the caller.
				Semaphore aSemaphore = new Semaphore(1);
				aJob.getJobDataMap().put("index", this);
				aJob.getJobDataMap().put("clearFirst", theClearFirst);
				aJob.getJobDataMap().put("data", theChangesToReindex);
				aJob.getJobDataMap().put("barrier", aSemaphore);

				final Trigger aJobTrigger = TriggerBuilder.newTrigger()
				                                          .withIdentity("trigger:" + System.currentTimeMillis(), mName)
				                                          .startAt(new Date(System.currentTimeMillis() + 10))
				                                          .forJob(aJob)
				                                          .build();

				mScheduler.scheduleJob(aJob, aJobTrigger);
				return aSemaphore;
			}
			catch (SchedulerException e) {
				LOGGER.error("There was a problem with the Scheduler. The request will be ignored and a full index will be performed", e);
				// If the incremental job cannot be scheduled, this falls back to a full reindex
				// and returns null.
				scheduleFullSearchReindex();
			}
		}

		return null;
	}

	private void scheduleReindexJobWithCron() throws SearchException {
		final String theCronExpression = getOptions().get(SearchOptions.SEARCH_REINDEX_MODE);
		try {
			// An invalid cron expression is only logged, which leaves the index with no scheduled
			// reindex. A scheduler failure is rethrown as a SearchException and fails
			// initialization.
			final CronExpression aCronExpression = new CronExpression(theCronExpression);
			final JobDetail aJob = JobBuilder.newJob(SearchReindexJob.class)
			                                 .withIdentity("job:" + System.currentTimeMillis(), mName)
			                                 .build();

			aJob.getJobDataMap().put("index", this);

			final Trigger aJobTrigger = TriggerBuilder.newTrigger()
			                                          .withIdentity("trigger:" + System.currentTimeMillis(), mName)
			                                          .withSchedule(CronScheduleBuilder.cronSchedule(aCronExpression))
			                                          .forJob(aJob)
			                                          .build();

			mScheduler.scheduleJob(aJob, aJobTrigger);
		} catch (ParseException e) {
			LOGGER.warn("There was a problem parsing the cron expression. The request will be ignored, parse error was: " + e.getMessage());
		} catch (SchedulerException e) {
			LOGGER.error("There was a problem with the Scheduler. The request will be ignored", e);
			throw new SearchException(e);
		}
	}

	void reindex() throws SearchException, IndexingException {
		// A CLEAN index is never reindexed.
		if (getSearchIndexState() == SearchIndexValidState.CLEAN) {
			return;
		}
		final long s = System.currentTimeMillis();

		final SearchIndexConnection aConn = mSearchIndex.openConnection();
		IndexConnection aIdxConn = null;

		try {
			aIdxConn = mConnSupplier.get();
			final IndexReader aReader = aIdxConn.getReader();

			// The whole index is rebuilt in one search transaction. Any failure rolls it back and
			// leaves the state unchanged.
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
			throw new IndexingException(e);
		}
		finally {
			// Both connections are closed on every path, after any rollback.
			IndexUtils.closeQuietly(aIdxConn);
			aConn.close();
		}

		final long e = System.currentTimeMillis();
		LOGGER.debug("Time to index: {}", e - s);

		// The EXECUTE event is applied only after a successful commit.
		changeSearchIndexState(SearchIndexStateEvent.EXECUTE);
	}

	/**
	 * <p>Iterate over data.  When
	 * processing {@link IndexChange#Add} - add the statement to the search index.</p>
	 *
	 *
	 * <p>If {@link IndexChange#Remove} is specified, delete the document. {@link IndexChange#ClearAll} will execute a
	 * deleteAll operation against the connection. {@link IndexChange#ClearContext} will delete the documents of the
	 * context, or of the given statements if there is no context.
	 * </p>
	 *
	 * @param theData data to reindex
	 * @param theClearFirst whether to delete everything from the search index before reindexing
	 */
	void reindex(final List<Change> theData, final boolean theClearFirst) throws IndexException, SearchException, IOException, IndexingException {
		// Changes are applied in one search transaction. The EXECUTE event follows only after the
		// commit succeeds.
		if (getSearchIndexState() == SearchIndexValidState.CLEAN) {
			return;
		}

		SearchIndexConnection aSearchConn = null;
		IndexConnection aIdxConn = null;
		try {
			aSearchConn = mSearchIndex.openConnection();
			aSearchConn.begin();
			aIdxConn = mConnSupplier.get();
			reindex(aIdxConn, aSearchConn, theData, theClearFirst);
			aSearchConn.commit();
			changeSearchIndexState(SearchIndexStateEvent.EXECUTE);
		}
		finally {
			IndexUtils.closeQuietly(aIdxConn);
			if (aSearchConn != null) {
				try {
					aSearchConn.close();
				} catch (SearchException e) {
					LOGGER.warn("An error occurred closing a connection to the search index", e);
				}
			}
		}
	}

	/**
	 * <p>WARNING: This method does <b>not</b> commit or rollback the transaction. Callers must perform those operations.</p>
	 */
	void reindex(final IndexConnection theIdxConn, final SearchIndexConnection theSearchConn, final List<Change> theData, final boolean theClearFirst) throws IOException, IndexingException {
		if (getSearchIndexState() == SearchIndexValidState.CLEAN) {
			return;
		}

		IndexReader aReader = null;
		try {
			aReader = theIdxConn.getReader();

			// With theClearFirst the search index is emptied before the first change, so the
			// changes apply to an empty index.
			if (theClearFirst) {
				theSearchConn.deleteAll();
			}

			// Changes are applied in list order, so a later ClearAll also removes documents added
			// by an earlier Add.
			for (Change aChange : theData) {
				IndexChange aType = (IndexChange) aChange.getChangeType();

				switch (aType) {
					case Add:
						mIndexingStrategy.index(theSearchConn, aReader, (StatementSource) aChange.getChange());
						break;
					case  ClearAll:
						theSearchConn.deleteAll();
						break;
					case  ClearContext:
						Resource aContext = ((StatementSource) aChange.getChange()).getContext();

						if (aContext != null) {
							//there's no documents for the "null context" in the search index
							long aId = aReader.getMappings().getID(aContext);

							// The range [aId, aId] with both ends inclusive matches exactly the
							// documents whose "context" field equals the context's id.
							theSearchConn.deleteDocuments(NumericRangeQuery.newLongRange("context", Integer.MAX_VALUE, aId, aId, true, true));
						}
						else {
							// With no context, only the documents of the given statements are
							// deleted.
							delete(aReader, theSearchConn, (StatementSource) aChange.getChange());
						}
						break;
					case Remove:
						delete(aReader, theSearchConn, (StatementSource) aChange.getChange());
						break;
				}
			}
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * Documents are matched by the id of each statement's object. An IOException or
	 * IndexingException is rethrown as is; any other exception is wrapped in an IOException.
	 */
	private void delete(final IndexReader aReader, final SearchIndexConnection theSearchConn, final StatementSource theChange) throws IOException, IndexingException {
		try {
			StatementIteration<? extends Exception> aIteration = theChange.iteration();

			while(aIteration.hasNext()) {
				Statement aStmt = aIteration.next();

				long aId = aReader.getMappings().getID(aStmt.getObject());

				theSearchConn.deleteDocuments(NumericRangeQuery.newLongRange("id", Integer.MAX_VALUE, aId, aId, true, true));
			}
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, IOException.class);
			Throwables.propagateIfInstanceOf(e, IndexingException.class);
			throw new IOException(e);
		}
	}

}
