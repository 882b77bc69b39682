/*
 * Ties one reasoner connection to the transaction manager so that reasoning work commits or rolls
 * back with the surrounding transaction. A ReasonerResourceTransaction is joined either explicitly
 * through begin or lazily through transaction(), which needs an already active transaction.
 * Listeners clear the resource once it closes and flag it whenever the transaction receives data,
 * so prepare runs reasoning before the reasoner prepares. prepare, commit and rollback here act on
 * the manager's current transaction, which in turn drives the resource's own methods. The
 * remaining methods feed the reasoning type to query optimization, caching decisions and
 * connection properties.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnectionOptions;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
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
import com.google.common.base.Suppliers;
import com.google.common.primitives.Bytes;

import java.util.Collection;
import java.util.UUID;

import org.openrdf.model.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkState;

/**
 * <p>Implementation of {@link ConnectableReasonerConnection}</p>
 * 
 * 
 */
final class ConnectableReasonerConnectionImpl implements ConnectableReasonerConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableReasonerConnectionImpl.class);

	private final TransactionManager mTxMgr;

	private final ReasonerConnection mReasonerConn;

	private boolean mClosed = false;

	private final String mName;

	/**
	 * Resource for the current transaction, or null when none is joined. The close listener clears
	 * it, and isTransactionActive reports whether it is set.
	 */
	private ReasonerResourceTransaction mResTx;

	public ConnectableReasonerConnectionImpl(final String theName,
	                                         final ReasonerConnection theReasonerConn,
	                                         final TransactionManager theTxMgr) {
		mReasonerConn = theReasonerConn;
		mTxMgr = theTxMgr;
		mName = theName;
	}

	/**
	 * Return the resource transaction, creating one if necessary
	 *
	 * @return an active resource transaction
	 * @throws DrasatorException
	 * @throws FatalException
	 * @throws HeuristicRollbackException
	 * @throws IllegalTransactionStateException
	 * @throws ResourceTransactionException
	 */
	private ReasonerResourceTransaction transaction() throws DrasatorException, FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		// Joins only once; later calls in the same transaction reuse the resource until its close
		// event clears it.
		if (mResTx == null) {
			// We have to be in a transaction to join someone else's
			Transaction tx = mTxMgr.getTransaction();
			// Only an Active transaction can be joined, so calls made with no transaction, or
			// after it has finished, fail here.
			if (tx == null || tx.getState() != TxState.Active) {
				throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
			}

			// Teach the transaction that we want to participate in the commit/rollback sequence
			// We'll automatically install a listener to let it know when our transaction is over.
			join(tx);
		}
		return mResTx;
	}

	@Override
	public String toString() {
		return String.format("ReasonerConnection(%s, %s)", mName, mReasonerConn.getReasoningType());
	}

	@Override
	public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
		checkState(isOpen(), "Cannot use a closed connection");

		try {
			// Kick off a transaction in the reasoner
			mReasonerConn.begin();
			// The id combines the marker, the name and the reasoning type, so the same database
			// and type always map to the same resource id.
			mResTx = new ReasonerResourceTransaction(getId(), mReasonerConn);

			// once the resource transaction is closed, forget about it
			ResourceTransactions.listenFor(mResTx, ResourceTransactionCloseEvent.class, new Function<ResourceTransactionCloseEvent, Void>() {
				@Override
				public Void apply(final ResourceTransactionCloseEvent theInput) {
					mResTx = null;
					return null;
				}
			});

			// Make sure reasoning is always performed before prepare
			Transactions.listenFor(theTx, TransactionDataEvent.class, new Function<TransactionDataEvent, Void>() {
				@Override
				public Void apply(final TransactionDataEvent theEvent) {
					// Mark that reasoning needs to be performed
					mResTx.performReasoningNoEvent();
					return null;
				}
			});

			// Tracks whether the transaction accepted the resource; whenever join throws, the
			// finally block uses it to undo the reasoner begin before the exception travels on.
			boolean aJoined = false;
			try {
				theTx.join(mResTx);
				aJoined = true;
			}
			finally {
				if (!aJoined) {
					// the transaction refused the resource, undo the reasoner begin
					mResTx = null;
					try {
						mReasonerConn.rollback();
					}
					catch (final ReasoningException e) {
						// A rollback failure here is only logged, so the original join exception,
						// not this one, reaches the caller.
						LOGGER.error("There was an error rolling back the reasoner after it could not join the transaction", e);
					}
				}
			}
		}
		catch (final ReasoningException e) {
			// A failed reasoner begin surfaces as a ResourceTransactionException, the type that
			// begin(UUID) catches in order to roll back.
			throw new ResourceTransactionException("Failed to begin transaction", e);
		}
	}

	@Override
	public boolean isTransactionActive() {
		return mResTx != null;
	}

	@Override
	public void begin() throws Exception {
		// A fresh random id is used when the caller supplies none.
		begin(UUID.randomUUID());
	}

	@Override
	public void begin(final UUID theId) throws Exception {
		checkState(!mClosed, "Connection must be open");
		// Only one transaction at a time: a connection already holding a resource must finish it
		// first.
		checkState(mResTx == null, "Cannot belong to a transaction already");

		Transaction aTransaction = mTxMgr.create(theId);
		aTransaction.begin();
		try {
			join(aTransaction);
		}
		catch (final ResourceTransactionException e) {
			// The transaction was already begun, so it is rolled back before the failure is
			// rethrown, leaving no half-started transaction with the manager.
			aTransaction.rollback();
			throw new DrasatorException(e);
		}
	}

	@Override
	public void prepare() throws Exception {
		checkState(!mClosed, "Connection must be open");

		// Goes through the transaction the manager currently holds rather than the resource; the
		// manager then calls the resource's prepare.
		mTxMgr.getTransaction().prepare();
	}

	@Override
	public void commit() throws Exception {
		checkState(!mClosed, "Connection must be open");

		mTxMgr.getTransaction().commit();
	}

	@Override
	public void rollback() throws Exception {
		checkState(!mClosed, "Connection must be open");

		mTxMgr.getTransaction().rollback();
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		checkState(isOpen(), "Cannot use a closed connection");

		// Asking for ReasonerConnection or a subtype returns the wrapped reasoner connection; any
		// other type this object implements returns this; anything else is absent.
		return ReasonerConnection.class.isAssignableFrom(theType) ? (Optional<T>) Optional.of(mReasonerConn) : theType.isInstance(this) ? Optional.of(theType.cast(this)) : Optional
				.<T> absent();
	}

	@Override
	public boolean isOpen() {
		return !mClosed;
	}

	@Override
	public void close() {
		if (!mClosed) {
			mClosed = true;

			// Closing is idempotent and also closes the wrapped reasoner connection.
			mReasonerConn.close();
		}
	}

	@Override
	public boolean supportsCaching() {
		checkState(isOpen(), "Cannot use a closed connection");

		// caching is only supported when no reasoning is performed
		return mReasonerConn.getReasoningType() == ReasoningType.NONE;
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		checkState(isOpen(), "Cannot use a closed connection");

		// Without reasoning no rewriters are added, and the pipeline stays unchanged.
		if (mReasonerConn.getReasoningType() == ReasoningType.NONE) {
			return;
		}

		String aInsertAfter = null;
		OptimizationPipeline.PipelineStageBuilder aStageBuilder = theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.DecomposedOptimization);

		// Rewriters keep their given order. The first goes to the front of the decomposed
		// optimization stage and each later one goes right after the previous name. Example: [A,
		// B, C] gives A first, then B after A, then C after B, all ahead of the stage's existing
		// optimizers.
		for (Pair<String, PlanNodeOptimizer> aOptimizerPair : mReasonerConn.getRewriterPipeline()) {
			if (aInsertAfter == null) {
				aStageBuilder.addFirst(aOptimizerPair.first, aOptimizerPair.second);
			}
			else {
				aStageBuilder.addAfter(aInsertAfter, aOptimizerPair.first, aOptimizerPair.second);
			}

			aInsertAfter = aOptimizerPair.first;
		}
	}

	@Override
	public Options getConnectionProperties() {
		checkState(isOpen(), "Cannot use a closed connection");

		// Reports reasoning as enabled for any type other than NONE, alongside the type itself.
		return Options.of(DatabaseConnectionOptions.REASONING_ENABLED, mReasonerConn.getReasoningType() != ReasoningType.NONE, DatabaseConnectionOptions.REASONING_TYPE, mReasonerConn.getReasoningType());
	}

	@Override
	public ReasonerExplainer getExplainer() {
		checkState(isOpen(), "Cannot use a closed connection");

		return mReasonerConn.getExplainer();
	}

	@Override
	public boolean isConsistent(final Collection<URI> theActiveGraphs) throws ReasoningException {
		checkState(isOpen(), "Cannot use a closed connection");

		return mReasonerConn.isConsistent(theActiveGraphs);
	}

	@Override
	public void performReasoning() throws ReasoningException, HeuristicRollbackException, FatalException, ResourceTransactionException, DrasatorException, IllegalTransactionStateException {
		checkState(isOpen(), "Cannot use a closed connection");

		// Joins the current transaction if needed, then records the request once in its
		// transaction data.
		transaction().performReasoning();
	}

	@Override
	public RecoveryContext createRecoveryContext() {
		// Registers this connection under its resource id for recovery, with MustRollback as the
		// rollback failure policy.
		return DefaultRecoveryContext.builder().addResource(getId(), Suppliers.ofInstance(this), new ReasonerRecoveryAction(), new ReasonerRecoveryAction(), RollbackFailurePolicy.MustRollback).build();
	}

	public byte[] getId() {
		// The parts are joined without separators; example: name "db" yields the bytes of
		// "reasoner", then "db", then the type's toString.
		return Bytes.concat(MARKER, mName.getBytes(Charsets.UTF_8), mReasonerConn.getReasoningType().toString().getBytes(Charsets.UTF_8));
	}

	/**
	 * Reasoner Resource Transaction
	 */
	static final class ReasonerResourceTransaction extends BaseResourceTransaction {

		private ReasonerConnection mConnection;

		/**
		 * Set by either performReasoning method; prepare reads it to decide whether the reasoner
		 * must reason before preparing.
		 */
		private boolean mReasoningWasPerformed = false;

		ReasonerResourceTransaction(final byte[] theId, final ReasonerConnection theConnection) {
			super(theId, true);

			mConnection = theConnection;
		}

		/**
		 * Sets the flag without appending transaction data; the data-event listener calls this, so
		 * receiving data never writes a new record by itself.
		 */
		void performReasoningNoEvent() {
			mReasoningWasPerformed = true;
		}

		public void performReasoning() {
			// Only the first request per resource appends a PerformReasoning record; repeated
			// calls just keep the flag set.
			if (!mReasoningWasPerformed) {
				// record in the transaction data that reasoning was performed
				append(TransactionData.create(PerformReasoning.Instance, mConnection.getReasoningType()));

				mReasoningWasPerformed = true;
			}
		}

		@Override
		protected void commit() throws ResourceTransactionException {
			try {
				mConnection.commit();
			}
			catch (final ReasoningException e) {
				throw new ResourceTransactionException("Failed to perform or commit changes to reasoner", e);
			}
		}

		@Override
		protected PrepareResult prepare() throws ResourceTransactionException {
			try {
				if (mReasoningWasPerformed) {
					// Reasoning runs inside prepare, so inferences are computed before the
					// reasoner and the transaction commit.
					mConnection.performReasoning();
				}

				mConnection.prepare();
				return PrepareResult.success();
			}
			catch (final ReasoningException e) {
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

			// A resource closed before it finished commit or rollback rolls the reasoner back, so
			// its begun work does not linger.
			if (!isDone()) {
				try {
					mConnection.rollback();
				}
				catch (ReasoningException e) {
					// Only the message is logged; the exception is dropped and close still returns
					// normally.
					LOGGER.error("There was an error automatically rolling back a transaction when the pending parent transaction was closed");
				}
			}
		}
	}

}
