/*
 * Ties a lazily opened reasoner connection to the transactions of an index connection. The first
 * call to getReasonerConnection builds the connection from the factory, using the schema name, and
 * later calls reuse it. join begins that connection and enlists a ReasonerResourceTransaction with
 * the outer transaction; apply and performReasoning then run reasoning through it. During prepare
 * the resource records whether the index transaction is writable, and during commit it marks the
 * reasoner dirty if so before committing. Query-side calls delegate to the reasoner connection,
 * and most public methods throw once close has run.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexConnection;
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
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkState;
import static java.lang.String.format;

/**
 * Default ReasonerConnectionImpl implementation that wraps a ReasonerConnection
 */
public final class ConnectableReasonerConnectionImpl implements ConnectableReasonerConnection {

	/**
	 * Used only to report a rollback failure when a resource transaction is closed before it is
	 * done or could not join the transaction.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableReasonerConnectionImpl.class);

	/**
	 * Stays null until getReasonerConnection first runs, and close relies on that null to skip
	 * closing a connection that was never made.
	 */
	private ReasonerConnection mReasonerConn;

	/**
	 * Passed to the factory and reported as the reasoning-schema property; when null, OWL data
	 * models are built from the index instead of from the schema.
	 */
	private final String mSchema;

	/**
	 * Set only by close and never reset, so a closed instance cannot be reopened.
	 */
	private boolean mClosed = false;

	private final Function<String, ReasonerConnection> mReasonerFactory;

	private final String mName;
	/**
	 * May be null, as the four-argument constructor shows, and commit then skips marking it dirty.
	 */
	private final ConnectableReasoner mReasoner;

	/**
	 * Its getTransaction supplies the transaction whose writability prepare reads.
	 */
	private final IndexConnection mIdxConn;

	/**
	 * Replaced on every join and null before the first one; apply and performReasoning act on the
	 * latest value.
	 */
	private ReasonerResourceTransaction mResTx;

	public ConnectableReasonerConnectionImpl(final String theName, final String theSchema, final Function<String, ReasonerConnection> theReasonerFactory, final IndexConnection theIdxConn) {
		// With no reasoner, commits of write transactions never mark anything dirty.
		this(theName, theSchema, theReasonerFactory, null, theIdxConn);
	}

	public ConnectableReasonerConnectionImpl(final String theName, final String theSchema, final Function<String, ReasonerConnection> theReasonerFactory, final ConnectableReasoner theReasoner, final IndexConnection theIndexConn) {
		mName = theName;
		mSchema = theSchema;
		mReasonerFactory = theReasonerFactory;
		mReasoner = theReasoner;
		mIdxConn = theIndexConn;
	}

	@Override
	public ReasonerConnection getReasonerConnection() {
		// The first call creates the connection and later calls return the same instance, so every
		// delegate method shares one connection.
		if (mReasonerConn == null) {
			mReasonerConn = mReasonerFactory.apply(mSchema);
		}

		return mReasonerConn;
	}

	@Override
	public String toString() {
		return format("ReasonerConnection(%s)", mName);
	}

	@Override
	public void join(Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
		checkState(isOpen(), "Cannot use a closed connection");

		try {
			// Calling through getReasonerConnection guarantees mReasonerConn is non-null for the
			// next line, and begin runs before enlistment so the resource's prepare, commit and
			// rollback act on a begun connection.
			getReasonerConnection().begin();

			mResTx = new ReasonerResourceTransaction(mReasonerConn, mReasoner, mIdxConn::getTransaction);

			// The flag lets the finally block see whether theTx.join threw. On failure the begun
			// reasoner is rolled back, and a rollback error is only logged so the join exception
			// still propagates.
			boolean aJoined = false;
			try {
				theTx.join(mResTx);
				aJoined = true;
			}
			finally {
				if (!aJoined) {
					// the transaction refused the resource, undo the reasoner begin
					try {
						mReasonerConn.rollback();
					}
					catch (final ReasoningException e) {
						LOGGER.error("There was an error rolling back the reasoner after it could not join the transaction", e);
					}
				}
			}
		}
		catch (final ReasoningException e) {
			// A ReasoningException from begin surfaces as a resource transaction failure, and
			// mResTx then keeps its previous value.
			throw new ResourceTransactionException("Failed to begin transaction", e);
		}
	}

	@Override
	public void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
		checkState(isOpen(), "Cannot use a closed connection");

		// theData is not read; the call only triggers reasoning on the resource transaction built
		// by the most recent join.
		mResTx.performReasoning();
	}

	@Override
	public <T> Optional<T> as(Class<T> theType) {
		checkState(isOpen(), "Cannot use a closed connection");

		// Checks run in order: index type, then reasoner type, then this object. For example,
		// as(Object.class) fails the first two isAssignableFrom tests and returns this, while
		// asking for a ReasonerConnection type creates that connection if needed.
		if (IndexConnection.class.isAssignableFrom(theType)) {
			return Optional.of(theType.cast(mIdxConn));
		}
		return ReasonerConnection.class.isAssignableFrom(theType)
			       ? Optional.of(theType.cast(getReasonerConnection()))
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
		// Idempotent; it closes the reasoner connection only if one was created and does not roll
		// back mResTx.
		if (!mClosed) {
			mClosed = true;
			if (mReasonerConn != null) {
				mReasonerConn.close();
			}
		}
	}

	@Override
	public Set<String> getQueryRewritings() {
		checkState(isOpen(), "Cannot use a closed connection");

		return getReasonerConnection().getQueryRewritings();
	}

	@Override
	public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		checkState(isOpen(), "Cannot use a closed connection");

		getReasonerConnection().applyRewriters(theOptimizationPipeline);
	}

	@Override
	public Options getConnectionProperties() {
		checkState(isOpen(), "Cannot use a closed connection");

		// The value is mSchema as given, so it can be null.
		return Options.of(ConnectionContext.REASONING_SCHEMA, mSchema);
	}

	@Override
	public ReasonerExplainer getExplainer() {
		checkState(isOpen(), "Cannot use a closed connection");

		return getReasonerConnection().getExplainer();
	}

	@Override
	public boolean isConsistent(Collection<IRI> theActiveGraphs) throws ReasoningException {
		checkState(isOpen(), "Cannot use a closed connection");

		return getReasonerConnection().isConsistent(theActiveGraphs);
	}

	@Override
	public Iterable<Statement> getSchema() {
		checkState(isOpen(), "Cannot use a closed connection");

		return getReasonerConnection().getSchema();
	}

	@Override
	public void performReasoning() throws DrasatorException {
		checkState(isOpen(), "Cannot use a closed connection");

		// Rejects reasoning before any join has created a resource transaction.
		if (mResTx == null) {
			throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
		}

		mResTx.performReasoning();
	}

	/**
	 * Returns the interface type rather than this implementation class.
	 */
	public Class<? extends ConnectableConnection> getContextKey() {
		return ConnectableReasonerConnection.class;
	}

	/**
	 * Enlisted resource that forwards prepare, commit and rollback to the reasoner connection and
	 * records, at prepare time, whether the enclosing index transaction writes.
	 */
	static final class ReasonerResourceTransaction extends BaseResourceTransaction {

		private final ReasonerConnection mConnection;

		private final ConnectableReasoner mReasoner;

		private final Supplier<Txn> mRDFTxSupplier;

		/**
		 * Written only in prepare and read in commit, so a commit without a prior prepare never
		 * marks the reasoner dirty.
		 */
		private boolean mIsWriteTx = false;

		ReasonerResourceTransaction(final ReasonerConnection theConnection, final ConnectableReasoner theReasoner, final Supplier<Txn> theRDFTxSupplier) {
			super(META_TRANSACTION);
			mConnection = theConnection;
			mReasoner = theReasoner;
			mRDFTxSupplier = theRDFTxSupplier;
		}

		public void performReasoning() throws DrasatorException {
			// Reasoning is refused once the transaction has finished.
			checkState(!isDone());

			try {
				mConnection.performReasoning();
			}
			catch (final ReasoningException e) {
				throw new DrasatorException(e);
			}
		}

		@Override
		protected void commit() throws ResourceTransactionException {
			try {
				// if we performed any writes then let the reasoner be dirty, otherwise do nothing
				if (mIsWriteTx && mReasoner != null) {
					mReasoner.markDirty();
				}
				// Runs after markDirty, so a commit that fails still leaves the reasoner marked
				// dirty.
				mConnection.commit();
			}
			catch (final ReasoningException e) {
				throw new ResourceTransactionException("Failed to perform or commit changes to reasoner", e);
			}
		}

		@Override
		protected PrepareResult prepare() throws ResourceTransactionException {
			try {
				// Writability is taken from the index transaction at prepare time, before the
				// reasoner itself prepares.
				mIsWriteTx = mRDFTxSupplier.get().isWritable();
				mConnection.prepare();
				// Prepare never reports a non-success result; failure is signalled only through
				// the exception.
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
			catch (final ReasoningException e) {
				throw new ResourceTransactionException("Rollback of changes to reasoner failed", e);
			}
		}

		@Override
		public void close() {
			// The parent close runs first; if the transaction is then still not done, the reasoner
			// is rolled back, and a rollback error is logged without being rethrown.
			super.close();

			if (!isDone()) {
				try {
					mConnection.rollback();
				}
				catch (final ReasoningException e) {
					LOGGER.error("There was an error automatically rolling back a transaction when the pending parent transaction was closed");
				}
			}
		}
	}

	@Override
	public Optional<DataModelBuilder> generateDataModel(DataModelBuilder model, Options options) {
		// The OWL and SHACL input formats yield a model; any other format returns empty.
		final DataModelFormat format = options.get(DataModelGeneratorOptions.INPUT_FORMAT);
		if (!format.equals(DataModelFormat.OWL) && !format.equals(DataModelFormat.SHACL)) {
			return Optional.empty();
		}
		// SHACL shapes, and OWL without a reasoning schema, come from the schema statements as they are stored.
		if (mSchema == null || format.equals(DataModelFormat.SHACL)) {
			return Optional.of(new IndexDataModelGenerator(mIdxConn).generate(model, options));
		}
		// OWL with a non-null schema name passes this connection to the schema-based generator.
		return Optional.of(new SchemaBasedDataModelGenerator(this).generate(model, options));
	}
}
