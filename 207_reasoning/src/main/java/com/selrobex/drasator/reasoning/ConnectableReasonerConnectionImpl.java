/*
 * Adapts a ReasonerConnection to the database connection and transaction life cycle. join calls
 * begin on the reasoner connection and enlists a ReasonerResourceTransaction under this
 * connection's id. Through that resource, prepare, commit, rollback and close reach the reasoner
 * connection, and reasoning runs at most once per transaction, logged as a PerformReasoning entry.
 * Other calls go straight to the wrapped connection after an open check, and close closes the
 * wrapped connection once.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy;
import com.google.common.primitives.Bytes;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Charsets.UTF_8;
import static com.google.common.base.Preconditions.checkState;

/**
 * <p>Wrapper around the reasoner to interface the reasoner lifecycle with the connection lifecycle</p>
 */
public final class ConnectableReasonerConnectionImpl implements ConnectableReasonerConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableReasonerConnectionImpl.class);

	private final ReasonerConnection mReasonerConn;

	private boolean mClosed = false;

	private final byte[] mId;

	private final String mName;

	/**
	 * Replaced on every join and never cleared, so it refers to the most recently joined
	 * transaction; null before the first join.
	 */
	private ReasonerResourceTransaction mResTx;

	/**
	 * Builds the same id as a reasoning connection opened by ConnectableReasoner, e.g. name "db"
	 * gives the bytes of "reasonerdbtrue".
	 */
	public ConnectableReasonerConnectionImpl(final String theName, final ReasonerConnection theReasonerConn) {
		this(Bytes.concat(ConnectableReasonerConnection.MARKER, theName.getBytes(UTF_8), Boolean.TRUE.toString().getBytes(UTF_8) ), theName, theReasonerConn);
	}

	public ConnectableReasonerConnectionImpl(final byte[] theId, final String theName, final ReasonerConnection theReasonerConn) {
		mReasonerConn = theReasonerConn;
		mName = theName;
		mId = theId;
	}

	@Override
	public ReasonerConnection getReasonerConnection() {
		return mReasonerConn;
	}

	@Override
	public String toString() {
		return String.format("ReasonerConnection(%s)", mName);
	}

	@Override
	public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
		checkState(isOpen(), "Cannot use a closed connection");
		// begin runs before the resource transaction is created, so if begin fails, mResTx keeps
		// its old value and the transaction is not joined.
		try {
			mReasonerConn.begin();
			mResTx = new ReasonerResourceTransaction(mId, mReasonerConn);
			theTx.join(mResTx);
		}
		catch (ReasoningException e) {
			throw new ResourceTransactionException("Failed to begin transaction", e);
		}
	}

	@Override
	public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		checkState(isOpen(), "Cannot use a closed connection");
		// Applying transaction data triggers reasoning on the current resource transaction rather
		// than applying the data itself.
		mResTx.performReasoning();
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		checkState(isOpen(), "Cannot use a closed connection");

		// Requests for ReasonerConnection or any subtype get the wrapped connection when it is of
		// that type. This is checked before the wrapper's own types.
		return ReasonerConnection.class.isAssignableFrom(theType) && theType.isInstance(mReasonerConn)
			   ? Optional.of(theType.cast(mReasonerConn))
			   : theType.isInstance(this)
				 ? Optional.of(theType.cast(this))
				 : Optional.empty();
	}

	@Override
	public boolean isOpen() {
		return !mClosed;
	}

	@Override
	public void close() {
		// Guards against closing the wrapped connection twice.
		if (!mClosed) {
			mClosed = true;
			mReasonerConn.close();
		}
	}

	@Override
	public Set<String> getQueryRewritings() {
		checkState(isOpen(), "Cannot use a closed connection");

		return mReasonerConn.getRewriterNames();
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		checkState(isOpen(), "Cannot use a closed connection");

		mReasonerConn.applyRewriters(theOptimizationPipeline);
	}

	@Override
	public Options getConnectionProperties() {
		checkState(isOpen(), "Cannot use a closed connection");

		// The "reasoning" property is false only for the no-op connection used when reasoning was
		// not requested.
		return Options.of(Option.create("reasoning"), !(mReasonerConn instanceof ConnectableReasoner.NoOpReasonerConnection));
	}

	@Override
	public ReasonerExplainer getExplainer() {
		checkState(isOpen(), "Cannot use a closed connection");

		return mReasonerConn.getExplainer();
	}

	@Override
	public boolean isConsistent(final Collection<IRI> theActiveGraphs) throws ReasoningException {
		checkState(isOpen(), "Cannot use a closed connection");

		return mReasonerConn.isConsistent(theActiveGraphs);
	}

	@Override
	public Iterable<Statement> getSchema() {
		checkState(isOpen(), "Cannot use a closed connection");

		return mReasonerConn.getSchema();
	}

	@Override
	public void performReasoning() throws ReasoningException, HeuristicRollbackException, FatalException, ResourceTransactionException, DrasatorException, IllegalTransactionStateException {
		checkState(isOpen(), "Cannot use a closed connection");

		// Reasoning needs a joined transaction, since the event is recorded in that transaction.
		if (mResTx == null) {
			throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
		}
		mResTx.performReasoning();
	}

	public RecoveryContext createRecoveryContext() {
		// Registers this connection under its id, with a ReasonerRecoveryAction in both action
		// slots and RollbackFailurePolicy.Ignore.
		return DefaultRecoveryContext.builder()
				  .addResource(mId, () -> this, new ReasonerRecoveryAction(), new ReasonerRecoveryAction(), RollbackFailurePolicy.Ignore)
				  .build();
	}

	public byte[] getId() {
		return mId;
	}

	/**
	 * Wraps the reasoner connection life cycle ({@link ReasonerConnection#performReasoning()}, {@link ReasonerConnection#commit()} and {@link ReasonerConnection#rollback()}).
	 */
	static final class ReasonerResourceTransaction extends BaseResourceTransaction {

		private ReasonerConnection mConnection;
		/**
		 * Set before the reasoner runs, so a failed run is not retried within the same
		 * transaction.
		 */
		private boolean mReasoningWasPerformed = false;

		ReasonerResourceTransaction(final byte[] id, final ReasonerConnection theConnection) {
			super(id);
			mConnection = theConnection;
		}

		/**
		 * Delegates to performReasoning and leaves the flag set afterwards.
		 */
		void performReasoningNoEvent() throws ResourceTransactionException {
			performReasoning();

			mReasoningWasPerformed = true;
		}

		public void performReasoning() throws DrasatorException {
			checkState(!isDone());

			if (!mReasoningWasPerformed) {
				// The PerformReasoning entry is appended before the reasoner runs, so it is
				// recorded even if the reasoner then fails.
				append(TransactionData.create(PerformReasoning.Instance, true));
				mReasoningWasPerformed = true;
				try {
					mConnection.performReasoning();
				}
				catch (ReasoningException e) {
					// Only the message is kept; the original ReasoningException is not attached as
					// the cause.
					throw new DrasatorException(e.getMessage());
				}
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
			// If the transaction has not finished when closed, its reasoner changes are rolled
			// back; a failed rollback is only logged and does not stop the close.
			super.close();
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
