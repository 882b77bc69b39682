/*
 * Holds one reasoner for the whole database, creates it lazily and shares it with every reasoning
 * connection, tying its life to the initialize, optimize and close calls. Call initialize before
 * openConnection or optimize; after close neither is allowed. openConnection reads the "reasoning"
 * flag from the context. When it is set, it opens a real connection on the shared reasoner;
 * otherwise it uses a no-op connection whose commits only mark that reasoner dirty. Both kinds are
 * wrapped in ConnectableReasonerConnectionImpl with an id built from the name and the flag.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Bytes;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

import static com.google.common.base.Charsets.UTF_8;
import static com.google.common.base.Preconditions.checkState;

public final class ConnectableReasoner implements Connectable, Optimizable {
	private final ReasonerFactory mReasonerFactory;

	private final Supplier<Metadata> mOptions;
	/**
	 * Volatile so the double-checked creation in getReasoner publishes a fully built reasoner; it
	 * stays null until the first reasoning connection asks for it.
	 */
	private volatile Reasoner mReasoner;

	private boolean mClosed = false;
	private boolean mInitialized = false;

	public ConnectableReasoner(final ReasonerFactory theReasonerFactory, final Supplier<Metadata> theOptions) {
		mReasonerFactory = theReasonerFactory;
		mOptions = theOptions;
	}

	@Override
	public void close() throws DrasatorException {
		// Makes close idempotent, so the reasoner is closed at most once.
		if (!mClosed) {
			mClosed = true;
			// Null when no reasoning connection was ever opened, so there is nothing to close.
			if (mReasoner != null) {
				mReasoner.close();
			}
		}
	}

	@Override
	public void initialize() throws DrasatorException {
		// Only sets the flag; the reasoner itself is still created lazily in getReasoner.
		checkState(!mClosed, "Cannot initialize a closed reasoner");
		mInitialized = true;
	}

	@Override
	public void optimize() {
		checkState(mInitialized, "Reasoner must be initialized to optimize");
		checkState(!mClosed, "Reasoner must be open to optimize");

		// can be null if no access was ever made to the reasoner
		if (mReasoner != null) {
			mReasoner.markDirty();
		}
	}

	/**
	 * Double-checked locking: the factory runs at most once per instance even when connections are
	 * opened concurrently. The metadata supplier is passed on without being called here.
	 */
	private Reasoner getReasoner() {
		if (mReasoner == null) {
			synchronized (this) {
				if (mReasoner == null) {
					mReasoner = mReasonerFactory.create(mOptions);
				}
			}
		}

		return mReasoner;
	}

	@Override
	public ConnectableReasonerConnection openConnection(final ConnectionContext theConnectionContext) throws DrasatorException {
		checkState(mInitialized, "Reasoner must be initialized to open a connection");
		checkState(!mClosed, "Reasoner must be open to obtain a connection");

		IndexConnection aConn = theConnectionContext.require(IndexConnection.class);

		// A missing "reasoning" entry counts as false; a value that is not a Boolean fails the
		// cast.
		boolean theReasoningFlag = (Boolean) theConnectionContext.get("reasoning").orElse(false);
		
		String aName = theConnectionContext.require("name", String.class);

		final ReasonerConnection rConn;
		final byte[] aId;

		if (theReasoningFlag) {
			try {
				rConn = getReasoner().openConnection(aConn);
				// The id is "reasoner", then the name, then "true", all as UTF-8 bytes; a
				// connection named "db" gets the bytes of "reasonerdbtrue".
				aId = Bytes.concat(ConnectableReasonerConnection.MARKER, aName.getBytes(UTF_8), Boolean.TRUE.toString().getBytes(UTF_8));
			}
			catch (ReasoningException e) {
				// Only ReasoningException from opening the connection is wrapped; anything thrown
				// while the factory creates the reasoner propagates as is.
				throw new DrasatorException("Could not open the connection to the reasoner", e);
			}
		}
		else {
			// This reads the field at each commit, so commits mark the reasoner dirty once some
			// reasoning connection has created it, without creating it here.
			rConn = new NoOpReasonerConnection(() -> mReasoner);
			// Differs from the reasoning id only in the trailing "false", so the two kinds of
			// connection with one name never share an id.
			aId = Bytes.concat(ConnectableReasonerConnection.MARKER, aName.getBytes(UTF_8), Boolean.FALSE.toString().getBytes(UTF_8));
		}

		return new ConnectableReasonerConnectionImpl(aId, aName, rConn);
	}


	/**
	 * Reports every graph set as consistent and has no rewriters, schema or explainer; commit is
	 * the only method with an effect.
	 */
	static final class NoOpReasonerConnection implements ReasonerConnection {

		private final Supplier<Reasoner> mReasonerSupplier;

		private NoOpReasonerConnection(Supplier<Reasoner> theReasonerSupplier) {
			mReasonerSupplier = theReasonerSupplier;
		}

		@Override
		public boolean isConsistent(final Collection<IRI> theActiveGraphs) {
			return true;
		}

		@Override
		public void performReasoning() throws ReasoningException {
		}

		@Override
		public void applyRewriters(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		}

		@Override
		public Set<String> getRewriterNames() {
			return ImmutableSet.of();
		}

		@Override
		public void close() {
		}

		@Override
		public ReasonerExplainer getExplainer() {
			// Callers of a non-reasoning connection get null here and must check for it.
			return null;
		}

		@Override
		public Iterable<Statement> getSchema() {
			return ImmutableList.of();
		}

		@Override
		public EqualityIndexConnection openEqualityIndexConnection() {
			// The equality index exists only on a real reasoner connection.
			throw new UnsupportedOperationException();
		}

		@Override
		public void prepare() throws ReasoningException {
		}

		@Override
		public void begin() throws ReasoningException {
		}

		@Override
		public void commit() throws ReasoningException {
			// mark the reasoner dirty once changes are committed
			final Reasoner aReasoner = mReasonerSupplier.get();
			// Null while no reasoning connection has created the reasoner; then nothing is marked.
			if (aReasoner != null) {
				aReasoner.markDirty();
			}
		}

		@Override
		public void rollback() throws ReasoningException {
		}
	}
}
