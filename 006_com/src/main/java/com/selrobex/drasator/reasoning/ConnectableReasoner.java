package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.reasoning.equality.EqualityIndex;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionManager;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.Collection;

import org.openrdf.model.URI;

/**
 * <p>A {@link Connectable} wrapper for a Reasoner, which will open underlying {@link ReasonerConnection}s for the
 * requested {@link ReasoningType}.</p>
 */
public final class ConnectableReasoner implements Connectable {

	/**
	 * The reasoners which will be used for reasoning
	 */
	private final ReasonerGroup mReasoners;

	/**
	 * Flag to keep track of whether or not the reasoner has been closed.
	 */
	private boolean mClosed = false;

	/**
	 * Flag to keep track of whether or not the reasoner has been initialized.
	 */
	private boolean mInitialized = false;

	/**
	 * Create a new reasoner using the specified backend.
	 *
	 * @param theReasoners
	 *            The reasoner wrapper for the current database.
	 */
	@Inject
	public ConnectableReasoner(final ReasonerGroup theReasoners) {
		mReasoners = theReasoners;
	}

	@Override
	public void close() throws DrasatorException {
		// Close is idempotent, so the reasoner group is closed at most once.
		if (!mClosed) {
			mClosed = true;

			mReasoners.close();
		}
	}

	@Override
	public void initialize() throws DrasatorException {
		Preconditions.checkState(!mClosed, "Cannot initialize a closed reasoner");

		// The flag is set before marking dirty, and initialize() may run more than once while
		// open.
		mInitialized = true;

		// reasoner will mark itself as dirty upon creation to ensure it is
		// initialized
		mReasoners.markDirty();
	}

	@Override
	public void backup(final Backup.BackupSink theBackupSink) throws Exception {
		// Beyond these state checks, backup writes nothing to the sink.
		Preconditions.checkState(mInitialized, "Reasoner must be initialized to backup");
		Preconditions.checkState(!mClosed, "Reasoner must be open to backup");
		Preconditions.checkNotNull(theBackupSink, "Cannot backup to null");

		// There's no backup for a reasoner at this point, since it is temporary for a connection / transaction. It has no persistent data.
	}

	@Override
	public void optimize() {
		Preconditions.checkState(mInitialized, "Reasoner must be initialized to optimize");
		Preconditions.checkState(!mClosed, "Reasoner must be open to optimize");

		// nothing really to do for optimize, just mark things a dirty, so that
		// a fresh reasoner will be provided the next time around
		mReasoners.markDirty();
	}

	@Override
	public ConnectableReasonerConnection openConnection(final ConnectionContext theConnectionContext)
			throws DrasatorException {
		Preconditions.checkState(mInitialized, "Reasoner must be initialized to open a connection");
		Preconditions.checkState(!mClosed, "Reasoner must be open to obtain a connection");

		// need an index connection to open a reasoner connection
		final IndexConnection aConn = theConnectionContext.require(IndexConnection.class);

		// wrap connection logic for each reasoner (per reasoning type)
		// and reasoning types

		final ReasoningType theType = theConnectionContext.get(ReasoningType.class).or(ReasoningType.NONE);
		// getReasoner throws for a type with no reasoner, so null reaches here only for NONE.
		Reasoner aReasoner = getReasoner(theType);

		ReasonerConnection rConn = null;
		// A reasoner is used only when its reported type matches the requested type.
		if (aReasoner != null && aReasoner.getReasoningType() == theType) {
			try {
				rConn = aReasoner.openConnection(aConn);
			}
			catch (ReasoningException e) {
				// Reasoner failures are rethrown as DrasatorException with the original as cause.
				throw new DrasatorException("Could not open the connection to the reasoner", e);
			}
		}
		else if (aReasoner == null && theType == ReasoningType.NONE) {
			// Without reasoning, a no-op connection is used so that commits still mark the
			// reasoner group dirty.
			rConn = new NoOpReasonerConnection(mReasoners);
		}
		else if (theType != null && theType != ReasoningType.NONE && aReasoner == null) {
			throw new DrasatorException("The specified database does not support reasoning or does not support the level of reasoning requested");
		}

		// The database name and transaction manager must be present in the connection context.
		return new ConnectableReasonerConnectionImpl(theConnectionContext.require("name", String.class),
		                                             rConn,
		                                             theConnectionContext.require(TransactionManager.class));
	}

	/**
	 * Return the Reasoner for the given reasoning type
	 *
	 * @param theType
	 *            the reasoning type
	 * @return the reasoner for the specified type, or null if there is none for {@link ReasoningType#NONE}
	 * @throws DrasatorException
	 *             if the reasoning type is not supported/unknown
	 */
	Reasoner getReasoner(final ReasoningType theType) throws DrasatorException {
		final Reasoner aReasoner = mReasoners.getReasoner(theType);

		// A missing reasoner is an error for every type except NONE, for which null is returned.
		if (aReasoner == null && theType != ReasoningType.NONE) {
			throw new DrasatorException("Unsupported or unknown reasoning type: " + theType);
		}

		return aReasoner;
	}

	/**
	 * A no-op reasoning connection for cases of ReasoningType.None
	 */
	private static final class NoOpReasonerConnection implements ReasonerConnection {

		/**
		 * The reasoners for marking dirty upon commit
		 */
		private final ReasonerGroup mReasoners;

		/**
		 * Create a new connection wrapper
		 *
		 * @param theReasoners
		 *            the reasoners to notify as dirty (because base data has changed)
		 */
		private NoOpReasonerConnection(final ReasonerGroup theReasoners) {
			mReasoners = theReasoners;
		}

		@Override
		public boolean isConsistent(final Collection<URI> theActiveGraphs) {
			// With no reasoning there is nothing to contradict, so every graph set is reported
			// consistent.
			return true;
		}

		@Override
		public void performReasoning() throws ReasoningException {
		}

		@Override
		public void applyRewriters(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		}

		@Override
		public void close() {
		}

		@Override
		public ReasoningType getReasoningType() {
			return ReasoningType.NONE;
		}

		@Override
		public ReasonerExplainer getExplainer() {
			return new ReasonerExplainer() {

				@Override
				public Iterable<Proof> explain(final Expression theExpr, final Options theOptions) throws DrasatorException {
					// Explanations require a reasoner, so this connection cannot produce proofs.
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public Optional<EqualityIndex> getEqualityIndex() {
			return Optional.absent();
		}

		@Override
		public void prepare() throws ReasoningException {
		}

		@Override
		public void begin() throws ReasoningException {
		}

		@Override
		public void commit() throws ReasoningException {
			// Committed base data may change what a reasoner infers, so the group is marked dirty
			// and a fresh reasoner is provided next time.
			mReasoners.markDirty();
		}

		@Override
		public void rollback() throws ReasoningException {
		}
	}
}
