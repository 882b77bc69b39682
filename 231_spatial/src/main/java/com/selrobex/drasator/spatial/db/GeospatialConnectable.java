/*
 * Keeps a geospatial index in step with an RDF index, and tracks a dirty flag stored in the
 * connectable metadata that forces a full rebuild. The constructor reads the flag from the
 * metadata. initialize registers a feature-count gauge and rebuilds if the flag is set, and it
 * must run before optimize or openConnection. During transactions, indexChanges applies added,
 * removed and cleared statements one by one, or rebuilds everything from the RDF index when the
 * flag is set. A successful rebuild clears the flag in memory and in metadata, while markDirty, or
 * optimize with the OPTIMIZE option, sets it again.
 */
package com.selrobex.drasator.spatial.db;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.mvcc.api.HasTransaction;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.mvcc.MvccIndex;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.search.SearchOptions;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.GeospatialIndex;
import com.selrobex.drasator.spatial.GeospatialIndexConnection;
import com.selrobex.drasator.spatial.GeospatialSource;
import com.selrobex.drasator.spatial.Indexing;
import com.selrobex.drasator.spatial.io.RDFGeospatialSource;
import com.selrobex.drasator.spatial.io.StatementSourceGeospatialSource;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.vocabs.WGS;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.locationtech.spatial4j.context.SpatialContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.spatial.GeospatialOptions.SPATIAL_INDEX_DIRTY;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * <p>Index responsible for indexing geospatial data and reindexing the data when required.</p>
 */
final class GeospatialConnectable implements Connectable, Optimizable {

	private static final Logger LOGGER = LoggerFactory.getLogger(GeospatialIndex.class);

	/**
	 * In-memory copy of the SPATIAL_INDEX_DIRTY metadata value, which setDirty keeps in step with
	 * the stored one.
	 */
	private final AtomicBoolean mDirty;

	private final CancellationManager mCancellationManager;

    private final GeospatialIndex mGeospatialIndex;

    private final Index mIndex;
    private final String mName;

    private final ConnectableMetadata mMetadata;

    /**
     * Set once by close; initialize, optimize and openConnection refuse to run once it is true.
     */
    private boolean mClosed = false;

	private boolean mInitialized = false;

	private final MetricRegistry mMetricRegistry;

	/**
	 * The RDF index must have a name, or checkNotNull throws NullPointerException before any field
	 * is set.
	 */
	public GeospatialConnectable(final GeospatialIndex theGeospatialIndex, final Index theIndex, final ConnectableMetadata theMetadata, final CancellationManager theCancellationManager, final MetricRegistry theMetricRegistry) {
        this.mName = checkNotNull(theIndex.getName());
		this.mGeospatialIndex = theGeospatialIndex;
		this.mIndex = theIndex;
		this.mMetadata = theMetadata;
		// Reading the flag from metadata lets a rebuild that was pending when the database closed
		// still happen in the next initialize.
		this.mDirty = new AtomicBoolean(this.mMetadata.get(SPATIAL_INDEX_DIRTY));
		this.mCancellationManager = theCancellationManager;
		this.mMetricRegistry = theMetricRegistry;
	}

	public SpatialContext getSpatialContext() {
		return mGeospatialIndex.getSpatialContext();
	}

	@Override
	public void initialize() throws Exception {
		checkState(!mClosed, "Cannot initialize a closed spatial index");

		// Later calls do nothing once initialized, but if the rebuild throws, mInitialized stays
		// false and a retry registers metrics and rebuilds again; a duplicate registration is
		// caught and logged in registerMetrics.
		if (!mInitialized) {
			registerMetrics();
			reindexIfDirty();
			mInitialized = true;
		}
	}

	boolean isDirty() {
		return mDirty.get();
	}

	void markDirty() {
		setDirty(true);
	}

	/**
	 * Acts only when the value really changes, through compareAndSet from the opposite value:
	 * setDirty(false) on a clean index leaves metadata untouched. A failed metadata write is only
	 * logged, so the stored value can then differ from mDirty.
	 */
	private synchronized void setDirty(boolean isDirty) {
		if (mDirty.compareAndSet(!isDirty, isDirty)) {
			synchronized (mDirty) {
				try {
					mDirty.set(isDirty);
					mMetadata.set(SPATIAL_INDEX_DIRTY, isDirty);
				} catch (DrasatorException e) {
					LOGGER.warn("Failed to update spatial index state", e);
				}
			}
		}
	}

	private synchronized void reindexIfDirty() throws GeoException {
		if (!isDirty())
			return;

		// With an MVCC index and transactional metadata, the rebuild reads at READ_UNCOMMITTED; on
		// a GeoException the connection is rolled back, any rollback failure is attached as
		// suppressed, and the original exception is rethrown.
		if (mIndex instanceof MvccIndex && mMetadata instanceof HasTransaction) {
			try (IndexConnection aIndexConn = mIndex.openConnection(IsolationLevel.READ_UNCOMMITTED)) {
				aIndexConn.begin();
				try {
					reindex(aIndexConn);
				} catch (GeoException ge) {
					try {
						aIndexConn.rollback();
					} catch (IndexException ie) {
						ge.addSuppressed(ie);
					}
					throw ge;
				}
			} catch (IndexException ie) {
				throw new GeoException(ie);
			}
		}
		else {
			// Otherwise the rebuild runs between begin and commit on a default connection; an
			// IndexException from any step becomes a GeoException.
			try (IndexConnection aIndexConn = mIndex.openConnection()) {
				aIndexConn.begin();
				reindex(aIndexConn);
				aIndexConn.commit();
			} catch (IndexException ie) {
				throw new GeoException(ie);
			}
		}
	}

	/**
	 * Reads every feature from the RDF index through RDFGeospatialSource, which can be cancelled
	 * through the cancellation manager, and passes them to Indexing.wipeAndLoad on a new spatial
	 * connection that is closed afterwards.
	 */
	private synchronized void reindex(IndexConnection aIndexConn) throws GeoException {
		try (GeospatialIndexConnection aConn = mGeospatialIndex.openConnection()) {
			try (RDFGeospatialSource aSource = new RDFGeospatialSource(aIndexConn, mGeospatialIndex.getSpatialContext(), mCancellationManager)) {

				LOGGER.trace("Rebuilding the spatial index");

				Indexing.wipeAndLoad(aSource, aConn);
			}

			// Reached only when loading and closing the source raised no exception, so a failed
			// rebuild leaves the index dirty for the next attempt.
			setDirty(false);

		} catch (IOException e) {
			throw new GeoException(e);
		}
	}

	/**
	 * Applies the changes in order to theConn: ClearAll empties the spatial index, Add adds the
	 * features built from the change's statements, and every other type removes them. indexPoints
	 * then repairs subjects for which the change held only one coordinate.
	 */
	void indexChanges(Iterable<Change<IndexChange, StatementSource>> theChanges,
					  GeospatialIndexConnection theConn,
					  IndexConnection theIndexConn)
			throws GeoException {

		// if we're dirty, just rebuild the whole index
		if (isDirty()) {
			// The rebuild reads the RDF index through the transaction's theIndexConn and writes
			// through its own spatial connection rather than theConn, so none of theChanges is
			// applied one by one.
			reindex(theIndexConn);
			return;
		}

		for (Change<IndexChange, StatementSource> aChange : theChanges) {

			if (aChange.getChangeType() == IndexChange.ClearAll) {
				theConn.clear();
			}
			else {
				GeospatialSource aGeoSource = new StatementSourceGeospatialSource(mIndex.getMappings(), aChange.getChange(), mGeospatialIndex.getSpatialContext());
				if (aChange.getChangeType() == IndexChange.Add) {
					Indexing.add(aGeoSource, theConn);
				} else {
					Indexing.remove(aGeoSource, theConn);
				}
				indexPoints(aChange.getChange(), theConn, theIndexConn);
			}
		}
	}

	/**
	 * A subject of which the change holds the lat or the long alone (e.g. its lat was replaced) is no point of the change:
	 * its point is set again from its lat and long in the database, or removed when the database holds no point for it.
	 */
	private void indexPoints(final StatementSource theChange, final GeospatialIndexConnection theConn, final IndexConnection theIndexConn) throws GeoException {
		// Records which coordinate predicates each subject has in the change; HashMultimap drops
		// duplicate pairs, so two lat statements for one subject still count once.
		final Multimap<Resource, Object> aCoordinates = HashMultimap.create();
		try (StatementIterator aStmts = theChange.statements(); IndexReader aReader = theIndexConn.getReader()) {
			while (aStmts.hasNext()) {
				final Statement aStmt = aStmts.next();
				if (WGS.lat.equals(aStmt.predicate()) || WGS._long.equals(aStmt.predicate())) {
					aCoordinates.put(aStmt.subject(), aStmt.predicate());
				}
			}
			for (Resource aSubject : aCoordinates.keySet()) {
				// A count of 1 means the change holds only lat or only long for this subject, for
				// example a replaced lat; the point is then rebuilt from what the index reader
				// returns for it.
				if (aCoordinates.get(aSubject).size() == 1) {
					final long aID = mIndex.getMappings().getID(aSubject);
					try (CloseableIterator<Statement> aLat = Indexes.statements(aReader, aSubject, WGS.lat, null, Contexts.LOCAL);
					     CloseableIterator<Statement> aLong = Indexes.statements(aReader, aSubject, WGS._long, null, Contexts.LOCAL)) {
						// The old feature is removed first, so the subject ends with no point when
						// the reader lacks its lat or its long.
						theConn.remove(Feature.create(aID, null));
						if (aLat.hasNext() && aLong.hasNext()) {
							// makePoint takes x before y, so longitude is passed first; only the
							// first lat and the first long statement are used.
							theConn.update(Feature.create(aID, getSpatialContext().makePoint(Literal.doubleValue((Literal) aLong.next().object()), Literal.doubleValue((Literal) aLat.next().object()))));
						}
					}
					catch (RuntimeException e) {
						// A RuntimeException, such as a ClassCastException when an object is not a
						// Literal, skips only this subject, and the loop goes on.
						LOGGER.warn("{} has no valid point, skipping it: {}", aSubject, e.getMessage());
					}
				}
			}
		}
		catch (Exception e) {
			// Any other failure, from reading the change, opening the reader or looking up
			// mappings, is wrapped in a GeoException.
			throw new GeoException(e);
		}
	}

	@Override
	public void optimize(Metadata options) throws Exception {
		checkState(mInitialized, "Spatial index must be initialized");
		checkState(!mClosed, "Cannot use a closed spatial index");
		// With OPTIMIZE set, the index is rebuilt in any case; otherwise reindexIfDirty rebuilds
		// only an index that is already dirty.
		if (options.is(SearchOptions.OPTIMIZE)) {
			// just mark the index as dirty, and it will be reindexed...
			setDirty(true);
		}
		reindexIfDirty();
	}

	@Override
	public void close() throws Exception {
		// Repeated calls do nothing; the spatial index is closed only once.
		if (!mClosed) {
			mClosed = true;
			mGeospatialIndex.close();
		}
	}

	@Override
	public GeospatialConnectableConnection openConnection(final ConnectionContext theContext) throws Exception {
		checkState(mInitialized, "Spatial index must be initialized");
		checkState(!mClosed, "Cannot use a closed spatial index");
		checkNotNull(theContext);

		// With no ConnectableIndexConnection in the context, the connection gets a null
		// IndexConnection. The Optional.get throws NoSuchElementException when the connection
		// cannot be viewed as an IndexConnection. Each call opens a new spatial connection, which
		// the returned object closes.
		return new GeospatialConnectableConnection(theContext.get(ConnectableIndexConnection.class)
												             .map((conn) -> conn.as(IndexConnection.class).get())
												             .orElse(null),
												   this,
												   mGeospatialIndex.openConnection(),
												   mMetadata);
	}

	private void registerMetrics() {
		try {
			// The gauge calls numFeatures each time it is read, so it reports the current count
			// rather than the count at registration.
			final Gauge<Long> aSizeGauge = mGeospatialIndex::numFeatures;

			mMetricRegistry.register(Metrics.Naming.Database.numFeatures(mName), aSizeGauge);
		}
		catch (Exception e) {
			LOGGER.warn("Cannot register the geospatial search index numFeatures metric", e);
		}
	}
}
