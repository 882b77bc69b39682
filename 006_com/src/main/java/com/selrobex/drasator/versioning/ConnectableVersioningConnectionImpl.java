/*
 * Enrolls the versioning database in the caller's transaction so that index writes are captured as
 * revisions. On first need, through transaction() or an explicit join, it builds a resource
 * transaction that adds a versioning listener to the index writer and joins it to the transaction,
 * which later commits or rolls back that listener. A close-event hook clears the cached resource
 * transaction so the next use joins a fresh one. The byte ID, a fixed marker followed by the
 * connection name, names this resource both when joining and in the recovery context.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.ResourceTransactions;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.ResourceTransactionCloseEvent;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.primitives.Bytes;

final class ConnectableVersioningConnectionImpl implements ConnectableVersioningConnection {

	private final String mName;
	private final TransactionManager mTxMgr;
	private final IndexConnection mDbConnection;
	private final VersioningDb mVersioningDb;

	/**
	 * Only ever flips to true; isOpen() reads it, and most public methods check it before doing
	 * any work.
	 */
	private boolean mClosed = false;

	/**
	 * Resource transaction for the transaction currently joined, or null when none is; set by join
	 * and reset to null by the close-event listener.
	 */
	private VersioningResourceTransaction mResTx;

	public ConnectableVersioningConnectionImpl(final ConnectionContext theContext, final VersioningDb theVersioningDb) {
		mName = theContext.require("name", String.class);
		mDbConnection = theContext.require(IndexConnection.class);
		mTxMgr = theContext.require(TransactionManager.class);
		mVersioningDb = theVersioningDb;
	}

	@Override
	public VersioningDb getVersioningDb() {
		return mVersioningDb;
	}

	/**
	 * Joins lazily: while mResTx is non-null it is returned as is, without asking the manager
	 * again; otherwise the manager's current transaction is looked up and joined.
	 */
	private VersioningResourceTransaction transaction() throws DrasatorException, FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		if (mResTx == null) {
			Transaction tx = mTxMgr.getTransaction();

			// A missing or non-Active transaction means writes could not be tied to a revision, so
			// the call fails instead of joining.
			if (tx == null || tx.getState() != TxState.Active) {
				throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
			}

			join(tx);
		}

		return mResTx;
	}
	@Override
	public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		try {
			// Constructing the resource transaction adds the listener to the index writer, so it
			// is attached before the transaction learns of the resource; any failure, including
			// listener creation, is wrapped as a ResourceTransactionException.
			mResTx = new VersioningResourceTransaction(getId(), mDbConnection, mVersioningDb);
		}
		catch (Exception e) {
			throw new ResourceTransactionException("Cannot start versioning transaction", e);
		}

		// Without clearing the field on close, transaction() would keep returning a finished
		// resource transaction and later writes would never join a new one.
		ResourceTransactions.listenFor(mResTx, ResourceTransactionCloseEvent.class, new Function<ResourceTransactionCloseEvent, Void>() {
			@Override
			public Void apply(final ResourceTransactionCloseEvent theEvent) {
				mResTx = null;
				return null;
			}
		});

		theTx.join(mResTx);
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		// Returns this connection when it implements the requested type, e.g.
		// ConnectableVersioningConnection.class gives a present value and String.class gives
		// absent.
		return theType.isInstance(this) ? Optional.of(theType.cast(this)) : Optional.<T>absent();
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
		if (!mClosed) {
			mClosed = true;
		}
	}

	@Override
	public boolean supportsCaching() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return true;
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		Preconditions.checkNotNull(theOptimizationPipeline, "Cannot provide a null pipeline");
	}

	@Override
	public RecoveryContext createRecoveryContext() {
		// Registers this connection under the same ID used when joining, with a forward action, an
		// undo action and the Ignore rollback-failure policy.
		return DefaultRecoveryContext.builder()
		                             .addResource(getId(), Suppliers.ofInstance(this),
		                                          new VersioningRecoveryAction(),
		                                          new VersioningRecoveryUndoAction(),
		                                          RollbackFailurePolicy.Ignore)
		                             .build();
	}

	private static class VersioningRecoveryAction implements DefaultRecoveryContext.RecoveryAction {
		@Override
		public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
			Preconditions.checkArgument(theResource instanceof ConnectableVersioningConnectionImpl);

			ConnectableVersioningConnectionImpl aConn = (ConnectableVersioningConnectionImpl) theResource;
		}
	}

	/**
	 * Undo recovery reads the logged change and builds its inverse: an Add becomes a Remove of the
	 * same statements, and a Remove, ClearContext or ClearAll becomes an Add.
	 */
	private static class VersioningRecoveryUndoAction implements DefaultRecoveryContext.RecoveryAction {
		@Override
		public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
			Preconditions.checkArgument(theResource instanceof ConnectableVersioningConnectionImpl);

			ConnectableVersioningConnectionImpl aConn = (ConnectableVersioningConnectionImpl) theResource;

			try {
				// invert the change
				Change<IndexChange, StatementSource> aChange = (Change<IndexChange, StatementSource>) theData.getData();
				// The logged data is cast to a change of IndexChange over a StatementSource; a
				// cast failure lands in the catch below and is wrapped.
				IndexChange aIndexChange = aChange.getChangeType();

				TransactionData aData;
				// Any change type not listed falls to default and yields null data rather than an
				// inverse.
				switch (aIndexChange) {
					case Add:
						aData = TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Remove, aChange.getChange()));
						break;
					case Remove:
					case ClearContext:
					case ClearAll:
						aData = TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, aChange.getChange()));
						break;
					default:
						aData = null;
						break;
				}
			}
			catch (Exception e) {
				throw new ResourceTransactionException("There was an error performing validation during recovery.", e);
			}
		}
	}

	/**
	 * Concatenates MARKER and the UTF-8 bytes of the name, e.g. name "db1" gives the bytes of
	 * "versioningdb1"; each call builds a new array, but equal names give equal contents.
	 */
	public byte[] getId() {
		return Bytes.concat(MARKER, mName.getBytes(Charsets.UTF_8));
	}

	/**
	 * Prefix shared by every versioning resource ID, placed before the connection name by getId().
	 */
	public static final byte[] MARKER = "versioning".getBytes(Charsets.UTF_8);

	/**
	 * Ties one VersioningIndexListener to one resource transaction: the listener is attached to
	 * the writer at construction and told to commit or roll back when the transaction finishes.
	 */
	private static final class VersioningResourceTransaction extends BaseResourceTransaction {

		private final VersioningDb.VersioningIndexListener mListener;

		VersioningResourceTransaction(final byte[] theId, final IndexConnection theDbConn, final VersioningDb theVersionDb) throws IndexException,
				DrasatorException {
			super(theId, true);

			mListener = theVersionDb.createListener(theDbConn);
			// Adding the listener to the writer's listener set is what lets it observe the index
			// writes made during the transaction.
			theDbConn.getWriter().listeners().add(mListener);
		}

		@Override
		protected PrepareResult prepare() throws ResourceTransactionException {
			// Prepare always succeeds, so this resource never vetoes a commit; the recorded work
			// is finished in commit().
			return PrepareResult.success();
		}

		@Override
		protected void commit() throws ResourceTransactionException {
			try {
				// A DrasatorException from the listener is rethrown as a
				// ResourceTransactionException with the same message, the type the transaction
				// framework expects.
				mListener.commit();
			}
			catch (DrasatorException e) {
				throw new ResourceTransactionException(e.getMessage(), e);
			}
		}

		@Override
		protected void rollback() throws ResourceTransactionException {
			try {
				// Same wrapping as commit, so a rollback failure reaches the transaction framework
				// with the listener's message.
				mListener.rollback();
			}
			catch (DrasatorException e) {
				throw new ResourceTransactionException(e.getMessage(), e);
			}
		}
	}
}
