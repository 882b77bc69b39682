package com.selrobex.drasator.index;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.SimplePlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.selrobex.drasator.plan.index.MemBGPIndexCache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *  An abstract {@link com.selrobex.drasator.index.Index} which provides the basic functionality
 *  that most concrete {@link com.selrobex.drasator.index.Index} implementations will need.
 * </p>
 *
 */
@SuppressWarnings("MagicConstant")
public abstract class AbstractIndex implements Index {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndex.class);

	private Optional<PrintStream> HIDE_OUTPUT = Optional.of(new PrintStream(ByteStreams.nullOutputStream()));

	private final AtomicReference<SelectivityStatistics> mStats = new AtomicReference<SelectivityStatistics>(null);

	/**
	 * Factory for creating statistics about this index
	 */
	private final SelectivityStatistics.Factory mStatsFactory;
    /**
     * The name of the index
     */
	private final String                        mName;
    /**
     * The data for the index
     */
    private IndexData mData;
    /**
     * The dictionary used to map between the Drasator value space and another object value space
     */
	private final MappingDictionary             mDict;
    /**
     * The directory the data for the index is stored
     */
    private final Directory                     mLocation;
    /**
     * The metadata about the index
     */
    private final IndexMetadata                 mMetadata;
    /**
     * The options about the index
     */
    private final Metadata                      mOptions;
    /**
     * Read only view of {@link #mOptions}
     */
    private final Metadata                      mReadOnlyOptions;
    /**
     * Read-write lock for the index
     */
    private final ReadWriteLock                 mReadWriteLock = new ReentrantReadWriteLock();
    /**
     * The data access for the index
     */
    private final IndexDataAccess               mDataAccess;
    /**
     * Tracks whether or not the index is updating its statistics
     */
    private final AtomicBoolean                 mStatsUpdating = new AtomicBoolean(false);
    /**
     * A Future for any async tasks that index started to update the stats
     */
    private Future<?> mAsyncStatsUpdateTask = null;

    /**
     * Connections to this index that are opened.
     */
    private final Cache<IndexConnectionWrapper, IndexConnection> mOpenConnections;

	private boolean isClosed = false;

	private final PlanCache mPlanCache;
	private final BGPIndexCache mBGPIndexCache;

	private final IndexLimit mLimit;

	/**
     * Create a new {@link AbstractIndex} with the provided {@link Directory} location, {@link IndexMetadata},
     * {@link SingletonIndexData} where the data for the index will be stored.
     *
	 * @param theDirectory the directory in which the index data and associated statistics will be persisted
	 * @param theMetadata  metadata for this index
     * @param theIndexData the actual data in the index
	 * @param theDict      a dictionary for mapping between Drasator's value space and some other value space
	 * @param theStatsFactory factory used to create statistics for this index
	 * @throws com.selrobex.drasator.index.IndexException on error
     */
    protected AbstractIndex(final Directory theDirectory, final IndexMetadata theMetadata,
                            final SingletonIndexData theIndexData, final MappingDictionary theDict,
							final SelectivityStatistics.Factory theStatsFactory) throws IndexException {
        // The options are taken through copy() rather than used directly; this instance sets and
        // prunes its options below and on every commit.
        mMetadata = new IndexMetadata(theMetadata.getIndexFormatVersion(), theMetadata.getOptions().copy());

        mOptions = mMetadata.getOptions();
        mName = IndexOptions.name(mOptions);

        Preconditions.checkNotNull(mName, "The name of an index cannot be null");

        final long indexConnectionTimeout = mOptions.get(IndexOptions.INDEX_CONNECTION_TIMEOUT_MS);

        // Keys are held weakly, so Guava compares wrappers by identity. When a wrapper is garbage
        // collected or its entry expires or is invalidated, the listener closes the wrapped
        // connection.
        CacheBuilder<IndexConnectionWrapper, IndexConnection> aCacheBuilder = CacheBuilder.newBuilder()
                                                                                          .weakKeys()
                                                                                          .concurrencyLevel(Runtime.getRuntime()
                                                                                                                   .availableProcessors())
                                                                                          .removalListener(new RemovalListener<IndexConnectionWrapper, IndexConnection>() {
                                                                                              public void onRemoval(final RemovalNotification<IndexConnectionWrapper, IndexConnection> theNotification) {
                                                                                                  // close the connection
                                                                                                  if (theNotification.getValue() != null) {
                                                                                                      // A failure to close is ignored, so a removal never
                                                                                                      // throws back into cache maintenance.
                                                                                                      try {
                                                                                                          theNotification.getValue().close();
                                                                                                      }
                                                                                                      catch (IndexException e) {
                                                                                                          // ignored
                                                                                                      }
                                                                                                  }
                                                                                              }
                                                                                          });

		// if the user has provided a non default timeout, then configure the cache
		if (indexConnectionTimeout != -1) {
			aCacheBuilder = aCacheBuilder.expireAfterAccess(indexConnectionTimeout, TimeUnit.MILLISECONDS);
		}

        mOpenConnections = aCacheBuilder.build();

        // read only view of the options, backed by the internal options
        mReadOnlyOptions = mOptions.immutable();

        // This records the size of the raw data passed in, before any aggregate wrapping.
        mOptions.set(IndexOptions.SIZE, theIndexData.size());

        // A positive differential size in the stored options means the data has a differential
        // part, so it is wrapped in AggregateIndexData.
        boolean isAggregateIndex = mOptions.get(IndexOptions.DIFF_INDEX_SIZE) > 0;

        mData = isAggregateIndex ? new AggregateIndexData(theIndexData, false) : theIndexData;
        LOGGER.debug("Init data: {}", mData);

        // Data access is built over mData, which may be the aggregate wrapper rather than the raw
        // data.
        mDataAccess = new IndexDataAccess(mData);
        mDict = theDict;
        mLocation = theDirectory;
		mStatsFactory = theStatsFactory;

		mPlanCache = new SimplePlanCache();
		mBGPIndexCache = new MemBGPIndexCache();

		mLimit = mOptions.get(IndexLimit.KEY);

		Preconditions.checkNotNull(mLimit, "Index limit cannot be null");

		// A size exactly equal to the limit is accepted. A larger one aborts construction.
		assertSizeLimit(mData);

		// Temporary options and options that are not index options are dropped. This runs after
		// the name and limit have been read, so those values are unaffected.
		Iterables.removeIf(mOptions, Predicates.or(MetaProperties.TEMPORARY, Predicates.not(MetaProperties.INDEX_OPTION)));

		assert validIndexData(mData);
    }

	private boolean validIndexData(final IndexData theData) {
		// Each expected order is removed once as it is matched. Any expected order left over is
		// missing, and any order in the data that did not match is unexpected, including a second
		// copy of the same order.
		final Set<IndexOrder> aExpectedOrders = Sets.newHashSet(mOptions.get(IndexOptions.INDEX_STRATEGY).getOrders());

		final Set<IndexOrder> aUnexpectedOrders = Sets.newHashSetWithExpectedSize(theData.getOrders().size());

		for (final IndexOrder aOrder : theData.getOrders()) {
			if (!aExpectedOrders.remove(aOrder)) {
				aUnexpectedOrders.add(aOrder);
			}
		}

		boolean aVerified = aExpectedOrders.isEmpty() && aUnexpectedOrders.isEmpty();

		assert aVerified : "Missing indexes: " + aExpectedOrders + " Unexpected indexes: " + aUnexpectedOrders;

		assert !theData.isClosed() : "Closed index data: " + theData;

		return aVerified;
	}

	private void assertSizeLimit(final IndexData theNewData) throws IndexException {
		final long aNewSize = theNewData.size();

		if (aNewSize > mLimit.getSizeLimit()) {
			throw new IndexException(new DrasatorLicenseException("Database size exceeds the limit allowed by the license: " + mLimit.getSizeLimit()));
		}
	}

	/**
    {@inheritDoc}
     */
    @Override
    public Metadata getOptions() {
        return mReadOnlyOptions;
    }

    /**
     {@inheritDoc}
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     {@inheritDoc}
     */
    @Override
    public long size() {
        return mData.size();
    }

    /**
     {@inheritDoc}
     */
    @Override
    public IndexData getData() {
        return mData;
    }

    /**
     {@inheritDoc}
     */
	@Override
    public synchronized void commit(final IndexDataCommit theCommit) throws IndexException {
        // The commit must be built on the data currently in use, compared by identity. A commit
        // built on older data fails with IllegalStateException. The method is synchronized, so
        // commits run one at a time.
        Preconditions.checkState(theCommit.getBaseData() == mData, "Concurrent modification exception: Index data already modified by another transaction");

		// clear the plan cache, since previous generated plans are likely invalid after this commit
		getBGPIndexCache().clear();
		getPlanCache().clear();

		final IndexData theNewData = theCommit.getNewData();

		// nothing to do if the new data is the data already in use
		if (mData == theNewData) {
			return;
		}

		final long aNewSize = theNewData.size();

		if (aNewSize > mLimit.getSizeLimit()) {
			// Rejected new data is disposed before throwing. mData and the options stay as they
			// were.
			theNewData.dispose();
			throw new IndexException(new DrasatorLicenseException("Database size exceeds the limit allowed by the license: " + mLimit.getSizeLimit()));
		}

		// These updates are grouped under the options monitor. The pending stats count grows by
		// the commit's change count, and the commit id goes up by one.
		synchronized (mOptions) {
			mOptions.set(DatabaseOptions.MODIFICATION_TIME, DateTime.now());
			mOptions.set(IndexOptions.SIZE, aNewSize);
			mOptions.set(IndexOptions.DIFF_INDEX_SIZE, getDifferentialSize(theNewData));
			long aStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT) + theCommit.getChangeCount();
			mOptions.set(IndexOptions.STATS_UPDATE_COUNT, aStatsUpdates);
			long aLastCommitId = mOptions.get(IndexOptions.LAST_COMMIT_ID);
			mOptions.set(IndexOptions.LAST_COMMIT_ID, aLastCommitId + 1);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Update data: " + mData + " -> " + theNewData + " " + theCommit.getWriter());
		}
		
		// Persisting happens before the swap, so accessors created meanwhile still see the old
		// data.
		persist(theNewData);

		// The write lock excludes createAccessor, which holds the read lock. No accessor is
		// created while the data access and mData are being switched.
		final Lock aLock = mReadWriteLock.writeLock();

		aLock.lock();

		try {
			mDataAccess.setData(theNewData);

        	if (theCommit.getWriter() != null) {
				mDataAccess.updateAccessor(theCommit.getWriter());
        	}

			mData = theNewData;
		} finally {
			aLock.unlock();
		}

		// The stats check runs after the write lock is released.
		updateStatsIfNecessary();
    }

	private int getDifferentialSize(final IndexData theData) {
		final boolean aAgg = theData instanceof AggregateIndexData;

		// Data that is not aggregate has no differential part and reports 0.
		final int aDiffSize = aAgg ? ((AggregateIndexData) theData).getDifferentialSize() : 0;

		return aDiffSize;
	}

	@Override
    public synchronized void updateMetadata(final Metadata theMetadata) throws IndexException {
        assertOpen();

        // The given values are merged into the live options and written to disk at once.
        mOptions.setAll(theMetadata);

		try {
			persistMetadata();
		}
		catch (final IOException e) {
			throw new IndexException(e);
		}
    }

	/**
	 * Whether the statistics of the index are currently being updated
	 */
	@VisibleForTesting
	public boolean isStatsUpdating() {
		return mStatsUpdating.get();
	}

	private void updateStatsIfNecessary() {
		// Nothing is scheduled while an update is running, even if the threshold is met.
		if (mOptions.is(IndexOptions.AUTO_STATS_UPDATE) && !mStatsUpdating.get()) {
			assert !mData.isClosed() : "closed index data for " + this;

			final long aDbMinSize = mOptions.get(IndexOptions.STATS_UPDATE_DB_MIN_SIZE);
			final long aDbSize = mData.size();

			final long aStatsUpdateCount = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);
			// An update is due once pending changes reach a tenth of the size, and only if the
			// size exceeds the minimum. For example, 1,000,000 quads need at least 100,000 pending
			// changes.
			final long aStatsUpdateLimit = aDbSize / 10;
			if (aStatsUpdateCount >= aStatsUpdateLimit && aDbSize > aDbMinSize) {

				// The task runs on another thread. Its future is kept so that close can cancel it,
				// and it clears itself when done.
				mAsyncStatsUpdateTask = DrasatorExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							updateStats();
						} catch (IndexException e) {
							LOGGER.debug("Error updating stats", e);
						} finally {
							mAsyncStatsUpdateTask = null;
						}
					}
				});
			}
		}
	}

	protected void updateStats() throws IndexException {
		// Only one thread builds statistics at a time. Any other caller returns at once without
		// waiting.
		if (!mStatsUpdating.compareAndSet(false, true)) {
			return;
		}
		try {
			// Read current stats update count
			final long aStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);

			// HIDE_OUTPUT discards the builder's progress output.
			final SelectivityStatistics aStats = mStatsFactory.builder()
															  .build(this, HIDE_OUTPUT);

			setStatistics(aStats);

			// Now we must update (decrement) the update count that we just finished processing
			// since other processes may have added to it already
			final long aNewStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);
			// Only the changes the build did not cover are kept. For example, 500 before the build
			// and 520 after leaves 20 pending.
			final long aUnprocessedStatsUpdates = aNewStatsUpdates - aStatsUpdates;
			// This persists the count and throws IllegalStateException if the index was closed
			// during the build.
			updateMetadata(Metadata.of(IndexOptions.STATS_UPDATE_COUNT, aUnprocessedStatsUpdates));
		} finally {
			mStatsUpdating.set(false);
		}
	}

	/**
    {@inheritDoc}
     */
    @Override
	public MappingDictionary getMappings() {
        return mDict;
    }

    /**
     {@inheritDoc}
     */
    @Override
    public Directory getLocation() {
        return mLocation;
    }

    /**
     {@inheritDoc}
     */
    @Override
    public void optimize() throws IndexException {
        // The index monitor is taken before the write lock, in the same order as commit.
        // ReentrantReadWriteLock lets this thread take the write lock again inside commit.
        synchronized (this) {
            final Lock aLock = mReadWriteLock.writeLock();
            aLock.lock();

            try {
                final IndexData aOptimizedData = mData.optimize();
                // The change count is 0 and there is no writer, so the pending stats count is
                // unchanged and no accessor is updated.
                commit(new IndexDataCommit(mData, aOptimizedData, 0, null));
            } finally {
                aLock.unlock();
            }
        }

		// Statistics are rebuilt here on the calling thread. Errors are logged and not thrown.
		final long aStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);
		// only update the statistics if there are pending updates to process
		if (aStatsUpdates > 0) {
			try {
				updateStats();
			}
			catch (Exception e) {
				LOGGER.error("Error updating stats", e);
			}
		}
    }

	/**
     * Throw a {@link IllegalStateException} if the index is closed.
     */
    protected void assertOpen() {
        if (isClosed) {
            throw new IllegalStateException("Closed: " + this);
        }
    }

	/**
     * Returns true if the index has been closed.
     */
    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     {@inheritDoc}
     */
	@Override
    public synchronized void close() throws IndexException {
        // A second close does nothing.
        if (isClosed()) {
            return;
        }

        final Lock aLock = mReadWriteLock.writeLock();

        aLock.lock();

		// The statistics are read before the closed flag is set and stay referenced for closing
		// below.
		final SelectivityStatistics aStats = getStatistics();

		LOGGER.debug("Closing {}", this);

		// The flag is set before resources are released, so assertOpen fails from here on.
		isClosed = true;

        try {

			if (mAsyncStatsUpdateTask != null) {
				// A running background stats update is interrupted.
				mAsyncStatsUpdateTask.cancel(true);
				mAsyncStatsUpdateTask = null;
			}

            // Every resource is closed even when an earlier one fails, and one exception is thrown
            // at the end. A stats failure replaces a data failure, while a mappings failure is
            // kept only if nothing earlier failed.
            IndexException ex = null;

            // Invalidation fires the removal listener, which closes each open connection.
            mOpenConnections.invalidateAll();

            try {
                mData.close();
            } catch (IndexException e) {
                ex = e;
            }

			try {
				if (aStats != null) {
					aStats.close();
				}
			}
			catch (IOException e) {
				ex = new IndexException(e);
			}

            try {
                getMappings().close();
            } catch (IOException e) {
                if (ex == null) {
                    ex = new IndexException(e);
                }
            }

            mDataAccess.close();

            if (ex != null) {
                throw ex;
            }
        }
        finally {
			aLock.unlock();
        }
    }

    /**
     {@inheritDoc}
     */
    @Override
	public SelectivityStatistics getStatistics() {
		return mStats.get();
	}

    /**
     * Set the {@link SelectivityStatistics} being used by this index.
     *
     * @param theStats the statistics to use for the index
	 * @throws IndexException on IO errors
     */
    protected void setStatistics(final SelectivityStatistics theStats) throws IndexException {
        assertOpen();

		SelectivityStatistics aOldStats = null;

		// synchronize on mStats for making sure no other thread is in the process of calling the statsFactory.
		synchronized (mStats) {
			// The swap is made under the mStats monitor, which createAccessor also holds while
			// reading the statistics.
			aOldStats = mStats.getAndSet(theStats);
		}

		if (aOldStats != null) {
			aOldStats.addRef();
			aOldStats.release();
		}
    }

    protected SelectivityStatistics.Factory getStatsFactory() {
    	return mStatsFactory;
    }

    /**
     * @return the cache of plans associated with the index
     */
    public final PlanCache getPlanCache() {
        return mPlanCache;
    }

	/**
     * @return the cache of partially evaluated BGPs associated with the index
     */
    public final BGPIndexCache getBGPIndexCache() {
        return mBGPIndexCache;
    }

    /**
     {@inheritDoc}
     */
	@Override
	public <T extends IndexAccessor> T createAccessor(final IndexAccessorFactory<T> theFactory) {
        final Lock aLock = mReadWriteLock.readLock();
        aLock.lock();

		try {
            T aResult = null;

            // The statistics are read under the same monitor that setStatistics uses to swap them.
            synchronized (mStats) {
                aResult = theFactory.create(mData, mDict, mStats.get());
            }

            // The accessor is registered so that commit can move it to new data.
            mDataAccess.addAccessor(aResult);

			return aResult;
        }
		finally {
			aLock.unlock();
		}
	}

    /**
     {@inheritDoc}
     */
	@Override
	public void closeAccessor(final IndexAccessor theAccessor) {
		mDataAccess.removeAccessor(theAccessor);
	}

    /**
     {@inheritDoc}
     */
    @Override
    public final IndexConnection openConnection() throws IndexException {
        assertOpen();

        // The wrapper constructor registers itself in mOpenConnections.
        return new IndexConnectionWrapper(new IndexConnectionImpl(this));
    }

    private final class IndexConnectionWrapper extends DelegatingIndexConnection {
        public IndexConnectionWrapper(final IndexConnection theConn) {
            super(theConn);

            mOpenConnections.put(this, theConn);
        }

        /**
         * getIfPresent refreshes the access time used for expiry. cleanUp runs pending evictions,
         * so expired connections are closed by the listener.
         */
        private void used() {
            mOpenConnections.getIfPresent(this);
            mOpenConnections.cleanUp();
        }

        @Override
        protected IndexConnection getConnection() {
            used();

            return super.getConnection();
        }

        @Override
        public void close() throws IndexException {
            try {
                getConnection().close();
                // Invalidating fires the listener, which calls close on the inner connection a
                // second time. Any IndexException from that second close is ignored.
                mOpenConnections.invalidate(this);
            } catch (Exception e) {
                throw new IndexException(e);
            }
        }

        @Override
        public boolean isOpen() {
            used();

            return super.isOpen();
        }

        public String toString() {
            // Like any other use, this refreshes the connection's access time.
            return getConnection().toString();
        }
    }

    public String toString() {
        return "Index(" + mName + ")";
    }

    /**
     * Persist the index data.
     *
     * @param theData the index data
     * @throws IndexException on error
     */
	protected void persist(final IndexData theData) throws IndexException {
		try {
			// The mappings, the data and the metadata are persisted in parallel. executeAndWait
			// blocks until all three finish, and any failure is wrapped in IndexException.
			ExecutionGroup.concurrent(DrasatorExecutor.get()).add(new Callable<Void>() {
																	@Override
																	public Void call() throws Exception {
																		getMappings().persist();
																		return null;
																	}
															  })
								  .add(new Callable<Void>() {
														@Override
														public Void call() throws Exception {
															theData.persist();
															return null;
														}
                                      })
								  .add(new Callable<Void>() {
														@Override
														public Void call() throws Exception {
															persistMetadata();
															return null;
														}
								  })
								  .executeAndWait();
        }
		catch (Exception e) {
            throw new IndexException(e);
        }
    }

	protected final IndexMetadata getMetadata() {
		return mMetadata;
	}

	@Override
	public long getVersion() {
		return mMetadata.getIndexFormatVersion();
	}

    protected void persistMetadata() throws IOException {
		final IndexMetadata aMeta =  getMetadata();

        final IOFile aFile = mLocation.getFile("index.metadata", IOFile.Mode.READ_WRITE);

        // The metadata is serialized in memory first, so the file is only truncated once the bytes
        // are ready.
        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();

        try {
            aMeta.write(aOut);

            // Disk files are truncated and rewound, so shorter metadata leaves no old bytes at the
            // end. Other file types are written at their current position.
            if (aFile instanceof DiskFile) {
                ((DiskFile) aFile).getChannel().truncate(0);
                aFile.setPosition(0);
            }
            aFile.write(aOut.toByteArray());
            aFile.flush();
        }
        finally {
            aFile.close();
            aOut.close();
        }
    }

	@Override
	public IndexListenerCollection<Quad> listeners() {
		return mData.listeners();
	}
}
