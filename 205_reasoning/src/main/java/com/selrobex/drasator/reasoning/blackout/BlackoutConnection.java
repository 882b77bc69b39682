package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Assertion;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerExplainer;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.reasoning.equality.CanonicalizeInserter;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.selrobex.drasator.reasoning.equality.ReplaceConstantsWithSameAs;
import com.selrobex.drasator.reasoning.equality.ReplaceSameAsScans;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to a {@link BlackoutReasoner} over one index connection: it holds the reasoner state the
 * connection's queries are rewritten with, recomputed when the data changes within a transaction.
 */
public final class BlackoutConnection implements ReasonerConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutConnection.class);

	private final BlackoutReasoner mReasoner;

	private final IndexConnection mConn;

	private final Iterable<Namespace> mNamespaces;

	private final AtomicReference<BlackoutReasonerState> mState = new AtomicReference<>();

	private final AtomicBoolean mIsInTx = new AtomicBoolean(false);

	private final AtomicBoolean mDirty = new AtomicBoolean(false);

	private final AtomicBoolean mIsClosed = new AtomicBoolean(false);

	private final AtomicReference<EmptyTermChecker> mExternalEmptyTermChecker = new AtomicReference<>();

	private final ReasonerExplainer mExplainer;

	BlackoutConnection(final BlackoutReasoner theReasoner, final IndexConnection theConn, final BlackoutReasonerState theState,
	                   final Iterable<Namespace> theNamespaces) {
		mReasoner = theReasoner;
		mConn = theConn;
		mNamespaces = theNamespaces == null ? ImmutableList.of() : theNamespaces;
		mState.set(theState);
		mExplainer = new ReasonerExplainerImpl(new BlackoutExplanation());
	}

	@Override
	public ReasonerExplainer getExplainer() {
		return mExplainer;
	}

	/**
	 * The state this connection's queries are rewritten with, recomputed first if the data changed.
	 */
	public BlackoutReasonerState getReasonerState() throws ReasoningException {
		return state();
	}

	public KnowledgeBase getKB() {
		return mState.get().getKb();
	}

	Blackout getBlackout() {
		return mState.get().getBlackout();
	}

	Iterable<Namespace> getNamespaces() {
		return mNamespaces;
	}

	boolean isInTransaction() {
		return mIsInTx.get();
	}

	void markDirty() {
		mDirty.set(true);
	}

	@Override
	public void close() {
		// A repeated call returns early, so the reasoner is released and the index connection closed once.
		if (!mIsClosed.compareAndSet(false, true)) {
			return;
		}

		mReasoner.close(this);

		IndexUtils.closeQuietly(mConn);
	}

	private BlackoutReasonerState state() throws ReasoningException {
		// Recomputed from the index when the data changed in this connection's transaction.
		if (mDirty.get()) {
			mState.set(mReasoner.computeState(mConn, false));
			mDirty.set(false);
		}

		return mState.get();
	}

	@Override
	public void applyRewriters(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		try {
			final BlackoutReasonerState aState = state();
			final boolean aVirtualGraphs = mReasoner.getOptions().get(ReasoningOptions.VIRTUAL_GRAPH);

			// The rewriter goes first in the decomposed stage, and the rewrite optimizer right after it; none at type NONE.
			if (mReasoner.getOptions().get(ReasoningOptions.REASONING_TYPE) != ReasoningType.NONE) {
				theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.DecomposedOptimization)
				                       .addFirst(new RewriteOptimizer())
				                       .addFirst(new BlackoutRewriter(aState, aVirtualGraphs, mExternalEmptyTermChecker::get,
				                                                      mReasoner.getOptions().get(ReasoningOptions.REWRITING_STRATEGY)));
			}

			// With an equality index (equality reasoning on), owl:sameAs patterns are answered from the index, the constants
			// of the query are expanded to their owl:sameAs equivalents and the values the query binds are replaced by their
			// canonical representatives, so values stated equal answer as one, and each answer is expanded to all its
			// equivalents.
			if (mReasoner.hasEqualityIndex()) {
				theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PreOptimization)
				                       .addLast(new ReplaceSameAsScans())
				                       .addLast(new ReplaceConstantsWithSameAs());
				theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PostOptimization)
				                       .addFirst(new CanonicalizeInserter());
			}
		}
		catch (ReasoningException e) {
			// Without a state the query runs without reasoning rather than failing.
			LOGGER.error("There was an exception computing the reasoner state, reasoning will not be performed for this query", e);
		}
	}

	@Override
	public Set<String> getQueryRewritings() {
		// The rewritten plan depends on the constants of the query (they are typed against the schema); the plan cache
		// (which then keeps the classes and properties in its keys) and ICV know reasoning by the rewrite optimizer's name.
		return ImmutableSet.of(BlackoutRewriter.NAME, RewriteOptimizer.NAME);
	}

	@Override
	public boolean isConsistent(final Collection<IRI> theActiveGraphs) {
		return getConsistency(theActiveGraphs).asBoolean();
	}

	private ConsistencyResult getConsistency(final Collection<IRI> theActiveGraphs) {
		// The cached consistency applies only when the active graphs include Contexts.ALL. Any
		// other graph set is checked again on every call.
		final boolean aDefaultConsistency = theActiveGraphs.contains(Contexts.ALL);
		final boolean aConsistency = aDefaultConsistency && !mState.get().getConsistency().isKnown();

		// Recomputes when dirty, or when ALL is requested and the cached answer is still unknown.
		if (mDirty.get() || aConsistency) {
			try {
				mState.set(mReasoner.computeState(mConn, true));
				mDirty.set(false);
			}
			catch (ReasoningException e) {
				// On failure the previous state stays in place and is used below.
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
			}
			catch (Exception e) {
				LOGGER.error("Error while checking consistency", e);
			}
		}

		return aConsistent;
	}

	@Override
	public void performReasoning() throws ReasoningException {
		// Only marks the connection dirty; the state is recomputed on its next use.
		assertInTx();
		markDirty();
	}

	public LongSet getNonIndividuals() throws ReasoningException {
		return state().getNonIndividuals();
	}

	@Override
	public Iterable<Statement> getSchema() {
		return ReasoningUtils.convertToStatements(getKB().getAxioms());
	}

	@Override
	public EqualityIndexConnection openEqualityIndexConnection() {
		return mReasoner.openEqualityIndexConnection();
	}

	@Override
	public void setExternalEmptyTermChecker(final EmptyTermChecker theEmptyTermChecker) {
		mExternalEmptyTermChecker.set(theEmptyTermChecker);
	}

	@Override
	public void prepare() throws ReasoningException {
		// Forces the lazy recomputation now when the connection is dirty.
		state();
	}

	@Override
	public void begin() throws ReasoningException {
		// Nested transactions are rejected with IllegalStateException.
		assertNotInTx();
		mIsInTx.set(true);
	}

	@Override
	public void commit() throws ReasoningException {
		assertInTx();

		try {
			// Publishes this connection's state to the reasoner.
			mReasoner.setState(state(), mConn);
		}
		finally {
			mIsInTx.set(false);
		}
	}

	@Override
	public void rollback() throws ReasoningException {
		assertInTx();

		try {
			// Discards this connection's changes: the state is computed again from the index.
			mDirty.set(false);
			mState.set(mReasoner.computeState(mConn, false));
		}
		finally {
			mIsInTx.set(false);
		}
	}

	private void assertNotInTx() {
		Preconditions.checkState(!mIsInTx.get(), "Must NOT be in a transaction to complete this operation");
	}

	private void assertInTx() {
		Preconditions.checkState(mIsInTx.get(), "Must be in a transaction to complete this operation");
	}

	private class BlackoutExplanation implements DrasatorAxiomExplainer {

		@Override
		public Iterable<Proof> explain(final com.drasator.stark.Axiom theExpr,
		                               final Axiom axiom,
		                               final Options theOptions) {
			try {
				// Reference comparison against the inconsistency sentinel, not equals().
				if (theExpr == DrasatorExplainer.INCONSISTENCY) {
					return mReasoner.explainInconsistency(mConn, theOptions, getBlackout());
				}
				else if (!(axiom instanceof Assertion)) {
					// Schema axioms are explained by the KB. An empty explanation yields no proofs.
					final Set<Axiom> aPelletExp = getKB().explain(axiom);

					if (aPelletExp.isEmpty()) {
						return ImmutableList.of();
					}
					else {
						return ImmutableList.of(Proofs.forExpressions(theExpr, ProofType.INFERRED, ReasoningUtils.convertToExpressions(aPelletExp)));
					}
				}
				else {
					// Assertions are explained by the rewriting of a query for them over the data.
					final SelectQuery aQuery = QueryFactory.selectAll().where((QueryAtom) axiom).build();

					final Clause aClause = BlackoutUtilities.clausify(aQuery, ImmutableList.of());
					final List<Proof> aProofs = mReasoner.explainInference(aClause, mConn, theOptions, getBlackout());

					return aProofs;
				}
			}
			catch (Exception aE) {
				LOGGER.warn("Error computing proofs for explanation", aE);

				return ImmutableList.of();
			}
		}
	}
}
