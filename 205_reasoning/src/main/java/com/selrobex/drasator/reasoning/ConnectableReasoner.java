/*
 * Wraps a shared ReasonerGroup as a connectable that hands out per-connection reasoning wrappers.
 * Callers must call initialize before backup, optimize or openConnection, and none of these work
 * after close. openConnection reads the index connection and the requested ReasoningType from the
 * connection context and picks a matching reasoner from the group. When no reasoning is asked for,
 * it falls back to a no-op connection. initialize, optimize and a commit through the no-op
 * connection all mark the whole group dirty, so its reasoners rebuild on the next reasoning.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionManager;
import com.google.inject.Inject;

import java.util.Collection;

import org.openrdf.model.URI;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.util.Collections.emptySet;

/**
 * <p>Implementation of client facing reasoner</p>
 *
 */
public final class ConnectableReasoner implements Connectable {

	/**
	 * The factory hands the same group to every ConnectableReasoner it creates for one index, so
	 * closing this reasoner calls close on a group that other instances share.
	 */
	private final ReasonerGroup mReasoners;

	private boolean mClosed = false;

	private boolean mInitialized = false;

	@Inject
	public ConnectableReasoner(final ReasonerGroup theReasoners) {
		mReasoners = theReasoners;
	}

	@Override
	public void close() throws DrasatorException {
		// The flag makes close idempotent: a second call does nothing, so this instance closes the
		// group at most once.
		if (!mClosed) {
			mClosed = true;

			mReasoners.close();
		}
	}

	public void initialize() throws DrasatorException {
		checkState(!mClosed, "Cannot initialize a closed reasoner");

		mInitialized = true;

		// mark this dirty so that any compiled rules or representations will be built the next time reasoning is performed
		mReasoners.markDirty();
	}

	@Override
	public void backup(final Backup.BackupSink theBackupSink) throws Exception {
		checkState(mInitialized, "Reasoner must be initialized to backup");
		checkState(!mClosed, "Reasoner must be open to backup");
		checkNotNull(theBackupSink, "Cannot backup to null");

		// nothing to back up here
	}

	public void optimize() {
		checkState(mInitialized, "Reasoner must be initialized to optimize");
		checkState(!mClosed, "Reasoner must be open to optimize");

		// make sure any reasoner is marked dirty so that they are rebuilt on the next reasoning
		mReasoners.markDirty();
	}

	@Override
	public ConnectableReasonerConnection openConnection(final ConnectionContext theConnectionContext) throws DrasatorException {
		checkState(mInitialized, "Reasoner must be initialized to open a connection");
		checkState(!mClosed, "Reasoner must be open to obtain a connection");

		IndexConnection aConn = theConnectionContext.require(IndexConnection.class);

		// A context without a reasoning type is treated as NONE, so plain connections get the
		// no-op reasoner.
		ReasoningType theType = theConnectionContext.get(ReasoningType.class).or(ReasoningType.NONE);

		// getReasoner already throws for any type other than NONE that the group cannot supply, so
		// past this line a null reasoner means NONE was requested.
		Reasoner aReasoner = getReasoner(theType);

		ReasonerConnection rConn = null;

		// A reasoner that reports the requested type gets a real connection built on the index
		// connection. Its ReasoningException is rethrown as a DrasatorException.
		if (aReasoner != null && aReasoner.getReasoningType() == theType) {
			try {
				rConn = aReasoner.openConnection(aConn);
			}
			catch (final ReasoningException e) {
				throw new DrasatorException("Could not open the connection to the reasoner", e);
			}
		}
		else if (aReasoner == null && theType == ReasoningType.NONE) {
			// The no-op connection still holds the group so that its commits can mark the
			// reasoners dirty.
			rConn = new NoOpReasonerConnection(mReasoners);
		}
		else if (theType != null && theType != ReasoningType.NONE && aReasoner == null) {
			throw new DrasatorException("The specified database does not support reasoning or does not support the level of reasoning requested");
		}

		// The wrapper takes the connection name and the transaction manager from the context; it
		// uses them to build its resource id and to find the current transaction.
		return new ConnectableReasonerConnectionImpl(
			theConnectionContext.<String>require("name", String.class),
			rConn,
			theConnectionContext.<TransactionManager>require(TransactionManager.class));
	}

	/**
	 * Example: NONE with no matching reasoner returns null; any other type with no reasoner
	 * throws, naming that type.
	 */
	Reasoner getReasoner(final ReasoningType theType) throws DrasatorException {
		Reasoner aReasoner = mReasoners.getReasoner(theType);

		if (aReasoner == null && theType != ReasoningType.NONE) {
			throw new DrasatorException("Unsupported or unknown reasoning type: " + theType);
		}
		return aReasoner;
	}

	/**
	 * No-op reasoner implementation, used when no reasoning is requested.
	 */
	private static final class NoOpReasonerConnection implements ReasonerConnection {

		private final ReasonerGroup mReasoners;

		/**
		 * Construct a new {@link NoOpReasonerConnection}.
		 *
		 */
		private NoOpReasonerConnection(final ReasonerGroup theReasoners) {
			mReasoners = theReasoners;
		}

		@Override
		public boolean isConsistent(final Collection<URI> theActiveGraphs) {
			// With no reasoning nothing can contradict, so every graph set is reported consistent.
			return true;
		}

		@Override
		public void performReasoning() throws ReasoningException {
			// no-op
		}

		@Override
		public Iterable<Pair<String, PlanNodeOptimizer>> getRewriterPipeline() {
			// No rewriters: the wrapper's optimize returns early for NONE anyway.
			return emptySet();
		}

		@Override
		public void close() {
			// no-op
		}

		@Override
		public ReasoningType getReasoningType() {
			return ReasoningType.NONE;
		}

		@Override
		public ReasonerExplainer getExplainer() {
			return new ReasonerExplainer() {
				@Override
				public Iterable<Proof> explain(final Expression theExpr,
				                               final Options theOptions) throws DrasatorException {
					// Explanations need a reasoner, so asking the no-op explainer always fails.
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public void prepare() throws ReasoningException {
			// no-op
		}

		@Override
		public void begin() throws ReasoningException {
			// no-op
		}

		@Override
		public void commit() throws ReasoningException {
			// mark the reasoners dirty as the data may have changed
			mReasoners.markDirty();
		}

		@Override
		public void rollback() throws ReasoningException {
			// no-op
		}
	}

}
