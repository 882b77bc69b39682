package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnectionOptions;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.api.ReasoningType;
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
import com.selrobex.tx.api.Transactions;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.ResourceTransactionCloseEvent;
import com.selrobex.tx.api.event.TransactionDataEvent;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.primitives.Bytes;

import java.util.Collection;
import java.util.UUID;

import org.openrdf.model.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A {@link ConnectableReasonerConnection} which joins an underlying {@link ReasonerConnection} to the database transactions.</p>
 */
public final class ConnectableReasonerConnectionImpl implements ConnectableReasonerConnection {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableReasonerConnectionImpl.class);

	/**
	 * Our transaction manager used for finding the current transaction, if any, when beginning a transaction
	 */
	private final TransactionManager mTxMgr;

	/**
	 * The underlying reasoner connection off which we will base our behavior
	 */
	private final ReasonerConnection mReasonerConn;

	/**
	 * Whether or not methods should be allowed to be used on this connection or not
	 */
	private boolean mClosed = false;

	/**
	 * The name of the database the reasoner belongs to
	 */
	private final String mName;

	/**
	 * The pending resource transaction if one exists
	 */
	private ReasonerResourceTransaction mResTx;

	/**
	 * Create a new reasoner connection.
	 *
	 * @param theName
	 *            the name of the connection
	 * @param theReasonerConn
	 *            the reasoner connection to access the reasoner
	 * @param theTxMgr
	 *            the transaction manager of the database
	 */
	public ConnectableReasonerConnectionImpl(final String theName, final ReasonerConnection theReasonerConn, final TransactionManager theTxMgr) {
		mReasonerConn = theReasonerConn;
		mTxMgr = theTxMgr;
		mName = theName;
	}

	/**
	 * Return, and if necessary create, the resource transaction, verifying that the current connection has an active transaction
	 *
	 * @return the resource transaction
	 * @throws DrasatorException
	 *             if the connection has no active transaction
	 */
	private ReasonerResourceTransaction transaction() throws DrasatorException, FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		// On first use the connection lazily joins the manager's current transaction and reuses it
		// until a close event clears it.
		if (mResTx == null) {
			final Transaction aTx = mTxMgr.getTransaction();

			// Only an Active transaction can be joined; a missing or finished one is rejected.
			if (aTx == null || aTx.getState() != TxState.Active) {
				throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
			}

			join(aTx);
		}

		return mResTx;
	}

	@Override
	public String toString() {
		return String.format("ReasonerConnection(%s, %s)",
		                     mName,
		                     mReasonerConn.getReasoningType());
	}

	@Override
	public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		try {
			// wrap the reasoner back as a resource
			mReasonerConn.begin();

			mResTx = new ReasonerResourceTransaction(getId(), mReasonerConn);

			ResourceTransactions.listenFor(mResTx, ResourceTransactionCloseEvent.class, new Function<ResourceTransactionCloseEvent, Void>() {
				@Override
				public Void apply(final ResourceTransactionCloseEvent theEvent) {
					// Clearing on close makes isTransactionActive() false and lets begin() start a
					// new transaction.
					mResTx = null;
					return null;
				}
			});

			// add a listener to the transaction to sync with the reasoning
			// steps
			Transactions.listenFor(theTx, TransactionDataEvent.class, new Function<TransactionDataEvent, Void>() {
				@Override
				public Void apply(final TransactionDataEvent theEvent) {
					// Data events only set the flag without appending a log entry; the actual
					// reasoning runs during prepare.
					mResTx.performReasoningNoEvent();
					return null;
				}
			});

			// The transaction is joined last, after both listeners are in place.
			theTx.join(mResTx);
		}
		catch (ReasoningException e) {
			throw new ResourceTransactionException("Failed to begin transaction", e);
		}
	}

	@Override
	public boolean isTransactionActive() {
		return mResTx != null;
	}

	@Override
	public void begin() throws Exception {
		begin(UUID.randomUUID());
	}

	@Override
	public void begin(final UUID theId) throws Exception {
		Preconditions.checkState(!mClosed, "Connection must be open");
		// A connection belongs to at most one transaction at a time.
		Preconditions.checkState(mResTx == null, "Cannot belong to a transaction already");

		final Transaction aTransaction = mTxMgr.create(theId);

		// begin the new transaction before joining it
		aTransaction.begin();

		try {
			join(aTransaction);
		}
		catch (ResourceTransactionException e) {
			// join unsuccessful, so we have to manually rollback the
			// transaction
			aTransaction.rollback();

			throw new DrasatorException(e);
		}
	}

	@Override
	public void prepare() throws Exception {
		Preconditions.checkState(!mClosed, "Connection must be open");

		// this will call back into prepare of our underlying resource
		// transaction
		mTxMgr.getTransaction().prepare();
	}

	@Override
	public void commit() throws Exception {
		Preconditions.checkState(!mClosed, "Connection must be open");

		// this will call back into commit of our underlying resource
		// transaction
		mTxMgr.getTransaction().commit();
	}

	@Override
	public void rollback() throws Exception {
		Preconditions.checkState(!mClosed, "Connection must be open");

		// this will call back into rollback of our underlying resource
		// transaction
		mTxMgr.getTransaction().rollback();
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		// Any type assignable from ReasonerConnection yields the wrapped connection, not this
		// wrapper. Other types yield this only if it is an instance of them.
		return theType.isInstance(mReasonerConn)
			? Optional.of((T) mReasonerConn)
				: theType.isInstance(this) ? Optional.of((T) this) : Optional.<T>absent();
	}

	@Override
	public boolean isOpen() {
		return !mClosed;
	}

	@Override
	public void close() {
		if (!mClosed) {
			mClosed = true;

			// The underlying reasoner connection is closed once, on the first close.
			mReasonerConn.close();
		}
	}

	@Override
	public boolean supportsCaching() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		// caching is only supported when no reasoning is performed
		return mReasonerConn.getReasoningType() == ReasoningType.NONE;
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		// Rewriters are added to the pipeline only when reasoning is enabled.
		if (mReasonerConn.getReasoningType() != ReasoningType.NONE) {
			mReasonerConn.applyRewriters(theOptimizationPipeline);
		}
	}

	@Override
	public Options getConnectionProperties() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return Options.of(DatabaseConnectionOptions.REASONING_ENABLED,
		                  mReasonerConn.getReasoningType() != ReasoningType.NONE,
		                  DatabaseConnectionOptions.REASONING_TYPE,
		                  mReasonerConn.getReasoningType());
	}

	@Override
	public ReasonerExplainer getExplainer() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return mReasonerConn.getExplainer();
	}

	@Override
	public boolean isConsistent(final Collection<URI> theActiveGraphs) throws ReasoningException {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return mReasonerConn.isConsistent(theActiveGraphs);
	}

	@Override
	public void performReasoning() throws ReasoningException,
	                               HeuristicRollbackException,
	                               FatalException,
	                               ResourceTransactionException,
	                               DrasatorException,
	                               IllegalTransactionStateException {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		// Going through transaction() makes this throw outside an active transaction, and joins
		// the transaction on the first call.
		transaction().performReasoning();
	}

	@Override
	public RecoveryContext createRecoveryContext() {
		// Recovery finds this resource by getId(), so the id must be the same across restarts.
		return DefaultRecoveryContext.builder()
		                             .addResource(getId(),
		                                          Suppliers.ofInstance(this),
		                                          new ReasonerRecoveryAction(),
		                                          new ReasonerRecoveryAction(),
		                                          RollbackFailurePolicy.MustRollback)
		                             .build();
	}

	public byte[] getId() {
		// Parts are concatenated without a separator, so all connections for one database name and
		// reasoning type share one id.
		return Bytes.concat(MARKER,
		                    mName.getBytes(Charsets.UTF_8),
		                    mReasonerConn.getReasoningType().toString().getBytes(Charsets.UTF_8));
	}

	/**
	 * A resource transaction for the reasoner connection
	 */
	static final class ReasonerResourceTransaction extends BaseResourceTransaction {

		/**
		 * Our underlying reasoner connection
		 */
		private ReasonerConnection mConnection;

		/**
		 * Whether or not reasoning was performed as part of the transaction
		 */
		private boolean mReasoningWasPerformed = false;

		/**
		 * @param theId
		 *            The ID of the wrapped reasoner connection.
		 * @param theConnection
		 *            The reasoner connection.
		 */
		ReasonerResourceTransaction(final byte[] theId, final ReasonerConnection theConnection) {
			super(theId, true);

			mConnection = theConnection;
		}

		void performReasoningNoEvent() {
			// Marks reasoning as done without appending a log entry; used for data events the
			// transaction already records.
			mReasoningWasPerformed = true;
		}

		public void performReasoning() {
			if (!mReasoningWasPerformed) {
				// The PerformReasoning entry is appended at most once per transaction; later calls
				// do nothing.
				append(TransactionData.create(PerformReasoning.Instance, mConnection.getReasoningType()));

				mReasoningWasPerformed = true;
			}
		}

		@Override
		protected void commit() throws ResourceTransactionException {
			try {
				mConnection.commit();
			}
			catch (ReasoningException e) {
				throw new ResourceTransactionException("Failed to perform or commit changes to reasoner", e);
			}
		}

		@Override
		protected PrepareResult prepare() throws ResourceTransactionException {
			try {
				// Reasoning runs only if flagged, and always before the connection's own prepare.
				if (mReasoningWasPerformed) {
					mConnection.performReasoning();
				}

				mConnection.prepare();

				return PrepareResult.success();
			}
			catch (ReasoningException e) {
				throw new ResourceTransactionException("Could not prepare reasoner for commit", e);
			}
		}

		@Override
		protected void rollback() throws ResourceTransactionException {
			try {
				mConnection.rollback();
			}
			catch (ReasoningException e) {
				throw new ResourceTransactionException("Rollback of changes to reasoner failed", e);
			}
		}

		@Override
		public void close() {
			super.close();

			// Closed before completing, the reasoner is rolled back. A rollback failure is only
			// logged, not thrown.
			if (!isDone()) {
				try {
					mConnection.rollback();
				}
				catch (ReasoningException e) {
					LOGGER.error("There was an error automatically rolling back a transaction when the pending parent transaction was closed");
				}
			}
		}
	}
}
