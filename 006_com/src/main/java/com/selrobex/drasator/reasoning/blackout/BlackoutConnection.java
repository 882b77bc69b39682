/*
 * Binds one index connection to a Blackout-based reasoner and keeps a per-connection snapshot: the
 * reasoner state, the Blackout instance, an index reader and an explainer, all replaced together
 * by update. performReasoning only sets a dirty flag. Methods that read the state recompute it
 * from the reasoner over mConn while that flag is set. Query planning pulls the current state into
 * rewriting stages added to an optimization pipeline, plus equality stages when an equality index
 * exists. begin must come before performReasoning, commit and rollback: commit pushes the local
 * state to the reasoner and rollback reloads it.
 */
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
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerExplainer;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.reasoning.equality.CanonicalizeInserter;
import com.selrobex.drasator.reasoning.equality.EqualityIndex;
import com.selrobex.drasator.reasoning.equality.ReplaceConstantsWithSameAs;
import com.selrobex.drasator.reasoning.equality.ReplaceSameAsScans;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Atomics;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.openrdf.model.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reasoner connection implementation for Blackout.
 */
public final class BlackoutConnection implements ReasonerConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutConnection.class);

 	private final BlackoutReasoner mReasoner;
	private final IndexConnection mConn;
	/**
	 * The state and the Blackout instance are only written together in update, so they form a
	 * matching pair; the constructor starts both at null and fills them at once.
	 */
	private final AtomicReference<BlackoutReasonerState> mState;
	private final AtomicReference<Blackout> mBlackout;
	/**
	 * Set by begin and cleared by commit or rollback; assertInTx and assertNotInTx check it.
	 */
	private final AtomicBoolean mIsInTx = new AtomicBoolean(false);
	/**
	 * When true, state() and getConsistency compute a fresh state from the reasoner before
	 * answering.
	 */
	private final AtomicBoolean mDirty = new AtomicBoolean(false);
	/**
	 * Lets a second close return at once.
	 */
	private final AtomicBoolean mIsClosed = new AtomicBoolean(false);
	/**
	 * Each update opens a new reader from mConn; the previous reader is closed when replaced and
	 * again on close.
	 */
	private final AtomicReference<IndexReader> mReader = Atomics.newReference();
	/**
	 * Rebuilt by each update around the Blackout instance installed at that moment.
	 */
	private final AtomicReference<ReasonerExplainer> mExplainer = Atomics.newReference();


	/**
	 * The state and Blackout arrive as one pair and go through update, which also opens the first
	 * reader and builds the explainer, so theConn must already be usable here.
	 */
	BlackoutConnection(final BlackoutReasoner theReasoner, final IndexConnection theConn, Pair<BlackoutReasonerState, Blackout> thePair) {
		super();
		mReasoner = theReasoner;
		mConn = theConn;
		mState = new AtomicReference<BlackoutReasonerState>(null);
		mBlackout = new AtomicReference<Blackout>(null);
		update(thePair);
	}

	@Override
	public ReasoningType getReasoningType() {
		return mReasoner.getReasoningType();
	}

	@Override
	public ReasonerExplainer getExplainer() {
		return mExplainer.get();
	}

	@Override
	public Optional<EqualityIndex> getEqualityIndex() {
		return mReasoner.getEqualityIndex();
	}

	/**
	 * Locks on this, like the synchronized update, so the KB is not read while update is swapping
	 * the pair.
	 */
	KnowledgeBase getKB() {
		synchronized (this) {
			return mState.get().getKb();
		}
	}

	Blackout getBlackout() {
		synchronized (this) {
			return mBlackout.get();
		}
	}

	boolean isInTx() {
		return mIsInTx.get();
	}

	void markDirty(){
		mDirty.set(true);
	}

	/**
	 * After the closed flag is set, the reasoner is told first, then the reader and finally the
	 * index connection are closed; reader errors are logged, not thrown.
	 */
	@Override
	public void close() {
		if (mIsClosed.get())
			return;
		mIsClosed.set(true);
		mReasoner.close(this);
		if (mReader.get() != null) {
			try {
				mReader.get().close();
			} catch (IndexException e) {
				LOGGER.warn("There was an error closing an IndexReader used by a BlackoutConnection", e);
			}
		}
		IndexUtils.closeQuietly(mConn);
	}

	/**
	 * Recomputes with the flag false when dirty; getConsistency passes true instead.
	 */
	private BlackoutReasonerState state() throws ReasoningException {
		if (mDirty.get())
			update(mReasoner.computeState(mConn, false));
		return mState.get();
	}

	@Override
	public void applyRewriters(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		try {
			// The state is read before any stage is added, so if computing it fails, the pipeline
			// gets no reasoning stages and the error is only logged.
			BlackoutReasonerState aState = state();
			OptimizationPipeline.PipelineStageBuilder aStageBuilder = theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.DecomposedOptimization);
			// The rewriter is placed first in the decomposed stage, and RewriteOptimizer is
			// inserted right after it by name.
			aStageBuilder.addFirst("Rewriter",
			                       new PlanRewriter(mBlackout.get(),
			                                        aState.getOracle(),
			                                        aState.getKb(),
			                                        getReasoningType(),
			                                        aState.getNonIndividuals()));
			aStageBuilder.addAfter("Rewriter",
					               "RewriteOptimizer",
					               new RewriteOptimizer());

			// With an equality index, sameAs scans are replaced and constants rewritten in
			// pre-optimization, using the current reader's mappings. Canonicalizing inserts then
			// run first in post-optimization.
			if (getEqualityIndex().isPresent()) {
				OptimizationPipeline.PipelineStageBuilder aPreOptimizationStageBuilder = theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PreOptimization);
				aPreOptimizationStageBuilder.addLast("ProcessSameAs", new ReplaceSameAsScans());
				aPreOptimizationStageBuilder.addLast("ReplaceConstantsWithSameAs",
				                                     new ReplaceConstantsWithSameAs(getEqualityIndex().get(),
				                                                                    mReader.get().getMappings(),
				                                                                    getNonIndividuals()));
				OptimizationPipeline.PipelineStageBuilder aPostOptimizationStageBuilder = theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PostOptimization);
				aPostOptimizationStageBuilder.addFirst("EqualityInserter", new CanonicalizeInserter());
			}
		}
		catch (ReasoningException e) {
			LOGGER.error("There was an exception computing the reasoner state, reasoning will not be performed for this query");
		}
	}

	@Override
	public boolean isConsistent(final Collection<URI> theActiveGraphs) {
		return getConsistency(theActiveGraphs).asBoolean();
	}

	/**
	 * For a graph set containing Contexts.ALL, the answer comes from the consistency stored in the
	 * state. For any other set, the reasoner checks the clausified consistency queries against
	 * just those graphs. Example: {ALL} with an unknown stored value forces a recompute with the
	 * flag true; {g1} recomputes only if dirty, then calls checkConsistency. Any failure is logged
	 * and leaves the result unknown.
	 */
	private ConsistencyResult getConsistency(final Collection<URI> theActiveGraphs) {
		boolean aDefaultConsistency = theActiveGraphs.contains(Contexts.ALL);
		// True only in the ALL case while the stored consistency is still unknown.
		boolean aConsistency = aDefaultConsistency && !mState.get().getConsistency().isKnown();
		if (mDirty.get() || aConsistency) {
			try {
				update(mReasoner.computeState(mConn, true));
			} catch (ReasoningException e) {
				LOGGER.error("Error while updating state", e);
			}
		}
		ConsistencyResult aConsistent = Consistency.unknown();
		if (aDefaultConsistency) {
			aConsistent = mState.get().getConsistency();
		}
		else {
			try {
				aConsistent = mReasoner.checkConsistency(mConn, mState.get().getClausificationResult().getConsistencyQueries(), theActiveGraphs, getBlackout());
			} catch (Exception e) {
				LOGGER.error("Error while checking consistency", e);
			}
		}
		return aConsistent;
	}

	@Override
	public void performReasoning() throws ReasoningException {
		// No reasoning runs here; marking the state dirty defers the work to the next state read.
		assertInTx();
		markDirty();
	}

	/**
	 * Access the computed non-individuals
	 */
	public Set<Long> getNonIndividuals() throws ReasoningException {
		return state().getNonIndividuals();
	}

	/**
	 * Access the computed told disjoints map.
	 */
	public Map<NamedClass, Set<NamedClass>> getToldDisjoints() throws ReasoningException {
		return state().getToldDisjoints();
	}

	@Override
	public void prepare() throws ReasoningException {
		// Forces the recompute now instead of during a later query.
		state();
	}

	@Override
	public void begin() throws ReasoningException {
		assertNotInTx();
		mIsInTx.set(true);
	}

	@Override
	public void commit() throws ReasoningException {
		assertInTx();
		try {
			// Publishes this connection's state to the reasoner. The transaction flag is cleared
			// even if this throws, so a failed commit does not leave the connection inside a
			// transaction.
			mReasoner.setState(mState.get());
		} finally {
			mIsInTx.set(false);
		}
	}

	@Override
	public void rollback() throws ReasoningException {
		assertInTx();
		try {
			// Local changes are dropped by reloading the state the reasoner holds for mConn.
			update(mReasoner.getState(mConn, false));
		} finally {
			mIsInTx.set(false);
		}
	}

	/**
	 * Swaps state and Blackout, closes the old reader (logging errors), opens a new one from mConn
	 * and builds the explainer over the new Blackout, so the reader and explainer match the
	 * installed pair.
	 */
	private synchronized void update(Pair<BlackoutReasonerState, Blackout> thePair) {
		mState.set(thePair.first);
		mBlackout.set(thePair.second);
		if (mReader.get() != null) {
			try {
				mReader.get().close();
			} catch (IndexException e) {
				LOGGER.warn("There was an error closing an IndexReader used by a BlackoutConnection", e);
			}
		}
		mReader.set(mConn.getReader());
		mExplainer.set(new ReasonerExplainerImpl(new BlackoutExplanation(getBlackout())));
	}

	private void assertNotInTx() {
		Preconditions.checkState(!mIsInTx.get(), "Must NOT be in a transaction to complete this operation");
	}

	private void assertInTx() {
		Preconditions.checkState(mIsInTx.get(), "Must be in a transaction to complete this operation");
	}

	/**
	 * Keeps the Blackout instance given at construction, so an explainer keeps using that instance
	 * after a later update installs a new one.
	 */
	private class BlackoutExplanation implements DrasatorAxiomExplainer {

		private final Blackout mBlackout;
		public BlackoutExplanation(final Blackout theBlackout) {
			super();
			mBlackout = theBlackout;
		}

		@Override
		public Iterable<Proof> explain(final Expression theExpr,
		                               final Axiom theAxiom,
		                               final Options theOptions) {
			try {
				// An identity comparison: only the shared INCONSISTENCY constant leads to an
				// inconsistency explanation.
				if (theExpr == DrasatorExplainer.INCONSISTENCY) {
					return mReasoner.explainInconsistency(mConn, theOptions, mBlackout);
				}
				else if (!(theAxiom instanceof Assertion)) {
					// explain with Pellet
					Set<Axiom> aPelletExp = getKB().explain(theAxiom);
					// Non-assertion axioms are explained by the current state's KB. An empty axiom
					// set gives no proofs; otherwise there is one inferred proof built from those
					// axioms.
					return aPelletExp.isEmpty()
					       ? ImmutableList.<Proof>of()
					       : ImmutableList.of(Proofs.forExpressions(theExpr, ProofType.INFERRED, ReasoningUtils.convertToExpressions(aPelletExp)));
				}
				// An assertion becomes a select-all query whose single atom is the axiom (the cast
				// requires it to be a QueryAtom). The query is clausified with no extra clauses
				// and explained by the reasoner.
				SelectQuery selectQuery = (SelectQuery) QueryFactory.selectAll().where((QueryAtom) theAxiom).build();
				Clause queryClause = BlackoutUtilities.clausify(selectQuery, ImmutableList.of());
				List<Proof> aProofs = mReasoner.explainInference(queryClause, mConn, theOptions, mBlackout);
				return aProofs;

			} catch (final Exception meh) {
				// Any failure yields an empty result instead of an exception.
				LOGGER.warn("Error computing proofs for explanation", meh);
				return ImmutableList.of();
			}
		}
	}
}
