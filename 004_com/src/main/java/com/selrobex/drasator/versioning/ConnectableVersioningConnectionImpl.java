/*
 * Per-caller connection to the versioning database, which takes its name and index connection from
 * the ConnectionContext. join starts a VersioningTx under the outer transaction's id and registers
 * it as a resource transaction. That resource transaction's prepare, commit, rollback and close
 * all delegate to the VersioningTx. join, as, getConnectionProperties, getQueryRewritings and
 * optimize check the mClosed flag first, while close only sets that flag. The connection adds no
 * properties, no query rewritings and no optimizer steps.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Bytes;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ConnectableVersioningConnectionImpl implements ConnectableVersioningConnection {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableVersioningConnectionImpl.class);
	private final String mName;
	private final IndexConnection mDbConnection;
	private final VersioningDb mVersioningDb;
	private boolean mClosed = false;

	ConnectableVersioningConnectionImpl(ConnectionContext theContext, VersioningDb theVersioningDb) {
		// Both values must be present in the context. The name feeds getId, so connections for
		// different database names get different resource ids.
		mName = theContext.require("name", String.class);
		mDbConnection = theContext.require(IndexConnection.class);
		mVersioningDb = theVersioningDb;
	}

	public VersioningDb getVersioningDb() {
		return mVersioningDb;
	}

	@Override
	public void join(Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		try {
			// The versioning transaction reuses the outer transaction's UUID and works over this
			// connection's index connection.
			VersioningTx aVersioningTx = mVersioningDb.beginTx(theTx.getId(), mDbConnection);
			try {
				theTx.join(new VersioningResourceTransaction(getId(), aVersioningTx));
			} catch (Exception e) {
				// If joining fails, the outer transaction never owns the versioning transaction,
				// so it is rolled back and closed here. Any rollback error is attached to the
				// original error as suppressed.
				try {
					aVersioningTx.rollback();
				} catch (Exception aRollbackError) {
					e.addSuppressed(aRollbackError);
				} finally {
					aVersioningTx.close();
				}
				throw e;
			}
		} catch (Exception e) {
			// Every failure reaches the caller wrapped in a ResourceTransactionException, whether
			// it came from beginTx or from the join.
			throw new ResourceTransactionException("Cannot start versioning transaction", e);
		}
	}

	@Override
	public <T> Optional<T> as(Class<T> theType) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		// Returns this connection only when it is an instance of theType, e.g.
		// ConnectableVersioningConnection. Any other type gives an empty Optional, which
		// VersioningService reads as versioning not enabled.
		return theType.isInstance(this) ? Optional.of(((T) this)) : Optional.empty();
	}

	@Override
	public Options getConnectionProperties() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return Options.empty();
	}

	@Override
	public boolean isOpen() {
		return !mClosed;
	}

	@Override
	public void close() throws Exception {
		// Only the flag changes here. The shared VersioningDb stays open and is closed by
		// ConnectableVersioning.
		if (!mClosed) {
			mClosed = true;
		}
	}

	@Override
	public Set<String> getQueryRewritings() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return ImmutableSet.of();
	}

	@Override
	public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		// The pipeline is validated but nothing is added to it.
		Preconditions.checkNotNull(theOptimizationPipeline, "Cannot provide a null pipeline");
	}

	public byte[] getId() {
		// The id is the UTF-8 marker bytes followed by the UTF-8 name, e.g. name "db" gives the
		// bytes of "versioningdb". It is recomputed on each call.
		return Bytes.concat(MARKER, mName.getBytes(Charsets.UTF_8));
	}

	public static final byte[] MARKER = "versioning".getBytes(Charsets.UTF_8);

	/**
	 * Maps the transaction API's phases onto one VersioningTx, which this object owns until close.
	 */
	private static final class VersioningResourceTransaction extends BaseResourceTransaction {
		private final VersioningTx mVersioningTx;

		VersioningResourceTransaction(byte[] theId, VersioningTx theVersioningTx) throws IndexException, DrasatorException {
			super(theId);
			mVersioningTx = theVersioningTx;
		}

		@Override
		protected PrepareResult prepare() throws ResourceTransactionException {
			try {
				mVersioningTx.prepare();
				return PrepareResult.success();
			} catch (Exception e) {
				LOGGER.error("Versioning database transaction failed", e);
				return PrepareResult.failure(e.getMessage());
			}
		}

		@Override
		protected void commit() throws ResourceTransactionException {
			try {
				mVersioningTx.commit();
			} catch (Exception e) {
				throw new ResourceTransactionException(e.getMessage(), e);
			}
		}

		@Override
		protected void rollback() throws ResourceTransactionException {
			try {
				mVersioningTx.rollback();
			} catch (Exception e) {
				throw new ResourceTransactionException(e.getMessage(), e);
			}
		}

		@Override
		public void close() {
			try {
				mVersioningTx.close();
			} finally {
				super.close();
			}
		}
	}
}
