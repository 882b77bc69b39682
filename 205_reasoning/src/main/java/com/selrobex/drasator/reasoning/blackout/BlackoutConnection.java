package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Assertion;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerExplainer;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Atomics;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.openrdf.model.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-connection view of the reasoner. It holds one BlackoutReasonerState and the Blackout built
 * with it, and replaces both together in update() while holding this object's monitor.
 */
public final class BlackoutConnection implements ReasonerConnection {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutConnection.class);

	/**
	 * Reasoner
	 */
	private final BlackoutReasoner mReasoner;

	/**
	 * Connection
	 */
	private final IndexConnection mConn;

	/**
	 * State
	 */
	private final AtomicReference<BlackoutReasonerState> mState;

	/**
	 * Blackout
	 */
	private final AtomicReference<Blackout> mBlackout;

	/**
	 * In tx?
	 */
	private final AtomicBoolean mIsInTx = new AtomicBoolean(false);

	/**
	 * Dirty?
	 */
	private final AtomicBoolean mDirty = new AtomicBoolean(false);

	/**
	 * Closed?
	 */
	private final AtomicBoolean mIsClosed = new AtomicBoolean(false);

	/**
	 * Index reader
	 */
	private final AtomicReference<IndexReader> mReader = Atomics.newReference();

	/**
	 * Explainer
	 */
	private final AtomicReference<ReasonerExplainer> mExplainer = Atomics.newReference();

	/**
	 * Ctor
	 *
	 * @param theReasoner
	 * @param theConn
	 * @param thePair
	 */
	BlackoutConnection(final BlackoutReasoner theReasoner, final IndexConnection theConn, final Pair<BlackoutReasonerState, Blackout> thePair) {
		mReasoner = theReasoner;
		mConn = theConn;
		// Both references start empty and are filled by update() below. mConn must already be
		// assigned, because update() opens a reader from it.
		mState = new AtomicReference<BlackoutReasonerState>(null);
		mBlackout = new AtomicReference<Blackout>(null);
		update(thePair);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.selrobex.drasator.reasoning.ReasonerConnection#getReasoningType()
	 */
	@Override
	public ReasoningType getReasoningType() {
		return mReasoner.getReasoningType();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.selrobex.drasator.reasoning.ReasonerConnection#getExplainer()
	 */
	@Override
	public ReasonerExplainer getExplainer() {
		return mExplainer.get();
	}

	/**
	 * Return the KB for answering queries.
	 *
	 * @return
	 */
	KnowledgeBase getKB() {
		// Locks the same monitor as update(), so the KB is never read partway through a swap.
		synchronized(this) {
			return mState.get().getKb();
		}
	}

	/**
	 * Return the blackout instance for the reasoner state
	 *
	 * @return
	 */
	Blackout getBlackout() {
		synchronized(this) {
			return mBlackout.get();
		}
	}

	/**
	 * Return if this is in a transaction.
	 *
	 * @return
	 */
	boolean isInTx() {
		return mIsInTx.get();
	}

	/**
	 * Mark the connection as dirty which will trigger a recomputation of the knowledge base for answering queries.
	 */
	void markDirty() {
		mDirty.set(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// A repeated call returns early, so the reasoner is released and the index connection
		// closed at most once per flag change.
		if (mIsClosed.get()) {
			return;
		}

		mIsClosed.set(true);
		mReasoner.close(this);

		IndexUtils.closeQuietly(mConn);
	}

	/**
	 * Return the current state of the reasoner.  If the connection is dirty (i.e. changes have been made
	 * to the DB) then the state will be recomputed.
	 *
	 * @return
	 * @throws ReasoningException
	 */
	private BlackoutReasonerState state() throws ReasoningException {
		// Recomputes from the index when dirty, passing false. getConsistency passes true to the
		// same call.
		if (mDirty.get()) {
			update(mReasoner.computeState(mConn, false));
		}

		return mState.get();
	}

	/**
	 * @see com.selrobex.drasator.reasoning.ReasonerConnection#getRewriterPipeline()
	 */
	@Override
	public Iterable<Pair<String, PlanNodeOptimizer>> getRewriterPipeline() {
		try {
			// If the state cannot be computed, an empty pipeline is returned. The query then runs
			// without reasoning instead of failing.
			final BlackoutReasonerState aState = state();

			// RewriteOptimizer is placed after Rewriter, so it sees the rewritten plan.
			return new OptimizationPipeline.PipelineStageBuilder()
				.addFirst("Rewriter", new PlanRewriter(mBlackout.get(), aState.getOracle(),
						aState.getKb(),
						getReasoningType(),
						aState.getNonIndividuals()))
				.addAfter("Rewriter", "RewriteOptimizer", new RewriteOptimizer())
				.getPipeline();
		}
		catch (ReasoningException e) {
			LOGGER.error("There was an exception computing the reasoner state, reasoning will not be performed for this query");
			return Collections.emptyList();
		}
	}

	/**
	 * @see com.selrobex.drasator.reasoning.ReasonerConnection#isConsistent(java.util.Collection)
	 */
	@Override
	public boolean isConsistent(final Collection<URI> theActiveGraphs) {
		return getConsistency(theActiveGraphs).asBoolean();
	}

	/**
	 * Return the consistency of the DB for the given context.  If the consistency is unknown or
	 * the connection is marked as dirty then the state will be recomputed and the consistency checked.
	 *
	 * @param theActiveGraphs
	 * @return
	 */
	private ConsistencyResult getConsistency(final Collection<URI> theActiveGraphs) {
		// The cached consistency applies only when the active graphs include Contexts.ALL. Any
		// other graph set is checked again on every call.
		final boolean aDefaultConsistency = theActiveGraphs.contains(Contexts.ALL);
		final boolean aConsistency = aDefaultConsistency && !mState.get().getConsistency().isKnown();

		// Recomputes when dirty, or when ALL is requested and the cached answer is still unknown.
		if (mDirty.get() || aConsistency) {
			try {
				update(mReasoner.computeState(mConn, true));
			}
			catch (ReasoningException e) {
				// On failure the previous state stays in place and is used below.
				LOGGER.error("Error while updating state", e);
			}
		}

		// Stays unknown if the check below throws.
		ConsistencyResult aConsistent = Consistency.unknown();

		if (aDefaultConsistency) {
			aConsistent = mState.get().getConsistency();
		}
		else {
			try {
				aConsistent = mReasoner.checkConsistency(mConn, mState.get().getClausificationResult().getConsistencyQueries(), theActiveGraphs, getBlackout());
			}
			catch (Exception e) {
				LOGGER.error("Error while checking consistency", e);
			}
		}

		return aConsistent;
	}

	/**
	 * @see com.selrobex.drasator.reasoning.ReasonerConnection#performReasoning()
	 */
	@Override
	public void performReasoning() throws ReasoningException {
		// Only marks the connection dirty. The recomputation happens lazily on the next state() or
		// consistency request.
		assertInTx();
		markDirty();
	}

	public Set<Long> getNonIndividuals() throws ReasoningException {
		return state().getNonIndividuals();
	}

	public Map<NamedClass, Set<NamedClass>> getToldDisjoints() throws ReasoningException {
		return state().getToldDisjoints();
	}

	/**
	 * @see com.selrobex.drasator.reasoning.ReasonerConnection#prepare()
	 */
	@Override
	public void prepare() throws ReasoningException {
		// Forces the lazy recomputation now when the connection is dirty.
		state();
	}

	/**
	 * @see com.selrobex.drasator.reasoning.ReasonerConnection#begin()
	 */
	@Override
	public void begin() throws ReasoningException {
		// Nested transactions are rejected with IllegalStateException.
		assertNotInTx();
		mIsInTx.set(true);
	}

	/**
	 * @see com.selrobex.drasator.reasoning.ReasonerConnection#commit()
	 */
	@Override
	public void commit() throws ReasoningException {
		assertInTx();

		try {
			// Publishes the last computed state. A pending dirty mark is not recomputed first. The
			// transaction flag is cleared even if this throws.
			mReasoner.setState(mState.get());
		}
		finally {
			mIsInTx.set(false);
		}

	}

	/**
	 * @see com.selrobex.drasator.reasoning.ReasonerConnection#rollback()
	 */
	@Override
	public void rollback() throws ReasoningException {
		assertInTx();

		try {
			// Discards this connection's state and reloads the one held by the reasoner. The flag
			// is cleared even on failure.
			update(mReasoner.getState(mConn, false));
		}
		finally {
			mIsInTx.set(false);
		}
	}

	/**
	 * Atomically update the state of the connection from the details in the pair.
	 *
	 * @param thePair
	 */
	private synchronized void update(Pair<BlackoutReasonerState, Blackout> thePair) {
		// State and Blackout are always set as a pair; the rest of the class assumes they belong
		// together.
		mState.set(thePair.first);
		mBlackout.set(thePair.second);

		// The previous reader is closed before it is replaced. A close failure is only logged, so
		// the swap still completes.
		if (mReader.get() != null) {
			try {
				mReader.get().close();
			} catch (IndexException e) {
				LOGGER.warn("There was an error closing an IndexReader used by a BlackoutConnection", e);
			}
		}

		mReader.set(mConn.getReader());
		// A new explainer is built for each update, bound to the Blackout just set.
		mExplainer.set(new ReasonerExplainerImpl(new BlackoutExplanation(getBlackout())));
	}

	/**
	 * Fail if expecting not-running-in-transaction
	 */
	private void assertNotInTx() {
		Preconditions.checkState(!mIsInTx.get(), "Must NOT be in a transaction to complete this operation");
	}

	/**
	 * Fail if expecting running-in-a-transaction
	 */
	private void assertInTx() {
		Preconditions.checkState(mIsInTx.get(), "Must be in a transaction to complete this operation");
	}

	/**
	 * Explanation support for BC.
	 */
	private class BlackoutExplanation implements DrasatorAxiomExplainer {

		/**
		 * Fixed at construction. Later updates replace the whole explainer instead of changing
		 * this field.
		 */
		private final Blackout mBlackout;

		/**
		 * Ctor
		 *
		 * @param theBlackout
		 */
		public BlackoutExplanation(final Blackout theBlackout) {
			mBlackout = theBlackout;
		}

		/**
		 * @see com.selrobex.drasator.reasoning.blackout.DrasatorAxiomExplainer#explain(com.selrobex.common.openrdf.util.Expression, com.clarkparsia.pellet.api.term.axiom.Axiom, com.selrobex.common.base.Options)
		 */
		@Override
		public Iterable<Proof> explain(final Expression theExpr,
									   final Axiom axiom,
									   final Options theOptions) {
			try {
				// Reference comparison against the inconsistency sentinel, not equals().
				if (theExpr == DrasatorExplainer.INCONSISTENCY) {
					final BlackoutReasoner aReas = mReasoner;
					final IndexConnection aStore = mConn;

					return aReas.explainInconsistency(aStore, theOptions, mBlackout);
				}
				else if (axiom instanceof Assertion == false) {
					// Non-assertion axioms are explained by the KB. An empty explanation yields no
					// proofs.
					final Set<Axiom> aPelletExp = getKB().explain(axiom);

					if (aPelletExp.isEmpty()) {
						return ImmutableList.of();
					}
					else {
						return ImmutableList.of(Proofs.forExpressions(theExpr, ProofType.INFERRED, ReasoningUtils.convertToExpressions(aPelletExp)));
					}
				}
				else {
					// Assertions are expected to be QueryAtoms. Any other kind throws here, which
					// is caught below and yields no proofs.
					final SelectQuery aQuery = (SelectQuery) QueryFactory.selectAll().where((QueryAtom)axiom).build();

					final Clause aClause = BlackoutUtilities.clausify(aQuery, ImmutableList.of());
					final List<Proof> aProofs = mReasoner.explainInference(aClause, mConn, theOptions, mBlackout);

					return aProofs;
				}
			}
			catch (Exception aE) {
				// Every failure is logged and turned into an empty result, so callers cannot tell
				// an error from an absence of proofs.
				LOGGER.warn("Error computing proofs for explanation", aE);

				return ImmutableList.of();
			}
		}
	}
}
