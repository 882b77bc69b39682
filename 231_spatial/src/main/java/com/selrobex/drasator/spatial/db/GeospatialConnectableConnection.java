/*
 * Wraps one spatial index connection so that it takes part in database transactions as a resource.
 * join begins the spatial connection and registers a GeoTransaction, and apply then queues each
 * change on it, so join must come before apply. When the transaction prepares, the queued changes
 * are written through GeospatialConnectable.indexChanges and the spatial connection is prepared;
 * commit and rollback go straight to the spatial connection. The class also adds a spatial
 * optimizer, exposes the distance precision setting, and reports its owner's dirty flag.
 */
package com.selrobex.drasator.spatial.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats.RDF;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline.OptimizationPipelineBuilder;
import com.selrobex.drasator.search.waldo.SearchIndexChangeList;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.GeospatialIndexConnection;
import com.selrobex.drasator.spatial.db.query.SpatialQueryToFilterOptimizer;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.locationtech.spatial4j.context.SpatialContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.plan.optimizer.OptimizationPipeline.Stage.PreOptimization;
import static com.selrobex.drasator.spatial.GeospatialOptions.SPATIAL_DISTANCE_PRECISION;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * <p>A connection to the spatial index which takes part in
 * database transactions.</p>
 */
public final class GeospatialConnectableConnection implements ConnectableConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(GeospatialConnectableConnection.class);

	private final IndexConnection mIndexConn;

	private final GeospatialConnectable mIndex;

	private boolean mClosed = false;

	private final GeospatialIndexConnection mConnection;

	/**
	 * Current transaction: set by join, cleared by GeoTransaction.close, and null outside a
	 * transaction.
	 */
	private GeoTransaction mTx;

	private final ConnectableMetadata mMetadata;

	public GeospatialConnectableConnection(final IndexConnection theIndexConn, final GeospatialConnectable theIndex, final GeospatialIndexConnection theConnection, final ConnectableMetadata theMetadata) {
		this.mIndexConn = theIndexConn;
		this.mConnection = theConnection;
		this.mIndex = theIndex;
		this.mMetadata = theMetadata;
	}

	@Override
	public <T> Optional<T> as(Class<T> theType) {
		checkNotNull(theType);
		checkState(!mClosed, "Cannot use a closed connection");
		// GeospatialIndexConnection and its subtypes resolve to the wrapped spatial connection;
		// any other type resolves to this object when it is an instance of that type, and to empty
		// otherwise.
		return GeospatialIndexConnection.class.isAssignableFrom(theType)
			   ? Optional.of(theType.cast(mConnection))
			   : theType.isInstance(this)
				 ? Optional.of(theType.cast(this))
				 : Optional.empty();
	}

	@Override
	public boolean isOpen() {
		return !mClosed;
	}

	@Override
	public void close() throws Exception {
		if (!mClosed) {
			// The connection is marked closed before the spatial connection closes, so if that
			// close throws, it is not tried again.
			mClosed = true;
			mConnection.close();
		}
	}

	public SpatialContext getSpatialContext() {
		return mIndex.getSpatialContext();
	}

	public GeospatialIndexConnection getIndexConnection() {
		return mConnection;
	}

	@Override
	public Set<String> getQueryRewritings() {
		checkState(!mClosed, "Cannot use a closed connection");
		return ImmutableSet.of();
	}

	@Override
	public void optimize(OptimizationPipelineBuilder theOptimizationPipeline) {
		checkState(!mClosed, "Cannot use a closed connection");
		checkNotNull(theOptimizationPipeline);
		// Adds SpatialQueryToFilterOptimizer to the PreOptimization stage through addFirst.
		theOptimizationPipeline
				.builderForStage(PreOptimization).addFirst(new SpatialQueryToFilterOptimizer());
	}

	@Override
	public Options getConnectionProperties() {
		checkState(!mClosed, "Cannot use a closed connection");
		final Option<Integer> aOption = Option.create(SPATIAL_DISTANCE_PRECISION.getName());
		// Reports the database's SPATIAL_DISTANCE_PRECISION value under that option's own name.
		return Options.of(aOption, mMetadata.get(SPATIAL_DISTANCE_PRECISION));
	}

	public Set<IndexChange> getTrackedIndexChanges() {
		// Every IndexChange type, ClearAll included, is tracked.
		return EnumSet.allOf(IndexChange.class);
	}

	@Override
	public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		checkState(!mClosed, "Cannot use a closed connection");
		checkNotNull(theTransaction);
		try {
			LOGGER.debug("Beginning spatial index transaction");
			// The spatial connection begins before any GeoTransaction exists, so if begin fails,
			// nothing joins the transaction and the GeoException becomes a
			// ResourceTransactionException.
			mConnection.begin();

			mTx = new GeoTransaction(this);

			theTransaction.join(mTx);
		}
		catch (GeoException e) {
			throw new ResourceTransactionException("Failed to start spatial index transaction", e);
		}
	}

	public void apply(final TransactionData<Change<IndexChange, StatementSource>, RDF> theData) {
		checkState(isOpen(), "Cannot use a closed connection");
		checkNotNull(theData.getData().getChange());
		// Requires an earlier join, because mTx is null outside a transaction and the call would
		// then throw NullPointerException.
		mTx.applyChange(theData);
	}

	public long size() throws GeoException {
		checkState(!mClosed, "Cannot use a closed connection");
		return mConnection.size();
	}

	public boolean isDirty() {
		return mIndex.isDirty();
	}

	private static final class GeoTransaction extends BaseResourceTransaction {

		private final GeospatialConnectableConnection mConnection;

		/**
		 * Holds changes in the order apply received them; none of them reaches the spatial index
		 * until prepare.
		 */
		private final SearchIndexChangeList mDataToReindex;

		GeoTransaction(GeospatialConnectableConnection theConnection) {
			super(META_TRANSACTION);
			mConnection = theConnection;
			mDataToReindex = new SearchIndexChangeList();
		}

		void applyChange(TransactionData<Change<IndexChange, StatementSource>, RDF> theData) {
			final Change<IndexChange, StatementSource> aChange = theData.getData();
			mDataToReindex.add(aChange);
		}

		@Override
		protected PrepareResult prepare() throws ResourceTransactionException {
			try {
				LOGGER.debug("Preparing spatial index transaction");
				// The writing happens in prepare, so a GeoException from indexing or from
				// preparing the spatial connection shows up as a failed prepare.
				mConnection.mIndex.indexChanges(mDataToReindex, mConnection.mConnection, mConnection.mIndexConn);

				mConnection.mConnection.prepare();

				return PrepareResult.success();
			}
			catch (GeoException e) {
				throw new ResourceTransactionException("", e);
			}
		}

		@Override
		protected void commit() throws ResourceTransactionException {
			try {
				LOGGER.debug("Committing spatial index transaction");
				mConnection.mConnection.commit();
			}
			catch (GeoException e) {
				throw new ResourceTransactionException("There was an error committing changes to the spatial index", e);
			}
		}

		@Override
		protected void rollback() throws ResourceTransactionException {
			try {
				LOGGER.debug("Rolling back spatial index transaction");
				mConnection.mConnection.rollback();
			}
			catch (GeoException e) {
				throw new ResourceTransactionException("There was an error committing changes to the spatial index", e);
			}
		}

		@Override
		public void close() {
			super.close();

			// A transaction closed before it completed rolls the spatial connection back; if that
			// fails, the owner is marked dirty so the next indexChanges, or optimize, rebuilds the
			// whole index.
			if (!isDone()) {
				try {
					mConnection.mConnection.rollback();
				}
				catch (GeoException e) {
					LOGGER.warn("Transaction was closed without completion and spatial failed to rollback.  The contents of the spatial index are currently in-doubt.  A reindex will be scheduled to correct the state of the index.", e);
					mConnection.mIndex.markDirty();
				}
			}
			// Clears the owner's transaction, so apply fails until the next join.
			this.mConnection.mTx = null;
		}
	}
}
