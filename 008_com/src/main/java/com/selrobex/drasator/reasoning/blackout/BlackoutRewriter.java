/*
 * Replaces groups of scan patterns in a query plan with unions of plan nodes built from Blackout
 * rewritings against the ontology held in the reasoner state. optimize registers builtin keywords
 * on the reader, builds a rewriting context around the plan's variable info, and runs an anonymous
 * RewriteVisitor over the root. The visitor clausifies each scan group, rewrites it using an
 * empty-term checker limited to the active graphs, and turns every resulting clause into a plan
 * node. Service bodies are rewritten only when virtual graph reasoning is on, and empty checks are
 * switched off while that happens. Afterwards the variable info is rebuilt from the rewritten
 * tree, and a reuse function ties cached plans to the reasoner state's ID.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.CompositeEmptyPredicateChecker;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.blackout.RewritingResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.GraphUpdatePlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.RewritingStrategy;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A plan node optimizer which rewrites scan nodes using Blackout.</p>
 */
final class BlackoutRewriter implements PlanNodeOptimizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutRewriter.class);

	/**
	 * Name reported by name().
	 */
	static final String NAME = "blackout";

	private final BlackoutReasonerState mReasonerState;
	/**
	 * When false, the visitor returns service nodes unchanged and their bodies are not rewritten.
	 */
	private final boolean mVirtualGraphReasoning;
	/**
	 * Called once for each scan group rewritten with empty checks on; its result is passed,
	 * together with the local checker, to CompositeEmptyPredicateChecker.ofNonNull.
	 */
	private final Supplier<EmptyTermChecker> mExternalEmptyPredicateChecker;
	/**
	 * Strategy handed to the visitor when it rewrites the root node.
	 */
	private final RewritingStrategy mDefaultRewritingStrategy;

	/** Create a new blackout rewriter.
	 *
	 * @param theReasonerState a Blackout reasoning state
	 * @param theVirtualGraphReasoning if <code>true</code>, the bodies of service clauses are rewritten
	 * @param externalEmptyPredicateChecker supplier of an additional empty predicate checker
	 * @param theRewritingStrategy the default rewriting strategy
	 */
	BlackoutRewriter(final BlackoutReasonerState theReasonerState,
	                 final boolean theVirtualGraphReasoning,
	                 final Supplier<EmptyTermChecker> externalEmptyPredicateChecker,
	                 final RewritingStrategy theRewritingStrategy) {
		mReasonerState = theReasonerState;
		mVirtualGraphReasoning = theVirtualGraphReasoning;
		mExternalEmptyPredicateChecker = externalEmptyPredicateChecker;
		mDefaultRewritingStrategy = theRewritingStrategy;
	}

	@Override
	public String name() {
		return NAME;
	}

	/**
	 * Order matters here: keywords are registered on the reader before any clausification happens.
	 * The rewriting context is created before the visitor, so both use one PlanVarInfo builder,
	 * and createVarInfo later finishes that builder.
	 */
	@Override
	public OptimizationResult optimize(final PlanNode theNode, final OptimizationContext theContext) throws DrasatorException {

		// recognize reserved reasoning keywords
		BlackoutReasonerUtils.addBuiltinKeywords(theContext.getReader());

		// create the context used to turn rewritings into plan nodes
		final RewritingToPlanNodeContext aRewritingContext = new RewritingToPlanNodeContext(theContext.getPlanVarInfo(),
		                                                                                    theContext.getReader(),
		                                                                                    mReasonerState.getNonIndividuals());

		// create the visitor and visit the root
		final RewriteVisitor aVisitor = createRewriteVisitor(theContext, aRewritingContext);

		final PlanNode aOptimizedNode = aVisitor.rewrite(theNode, mDefaultRewritingStrategy, theContext);

		// The variable info is built from the rewritten tree because a rewriting can add variables
		// that the original plan did not have.
		final PlanVarInfo aVarInfo = createVarInfo(aOptimizedNode, theContext.getPlanVarInfo(), aRewritingContext.getPlanVarInfoBuilder());

		// The reuse function keeps the current reasoner state ID, so that ReuseFunction.decide can
		// compare it with the state active at a later optimization.
		return new OptimizationResult(aOptimizedNode,
		                              aVarInfo,
		                              theContext.getCachedActiveGraph(),
		                              new ReuseFunction(mReasonerState.getID()));
	}

	/**
	 * Builds variable info for the rewritten node, then walks every id from 0 up to and including
	 * getMaxVarId. A named variable that the original info does not know (getVarId returns -1) and
	 * that is not projected is marked anonymous, for example a variable introduced by a rewriting.
	 * The used flag is copied from the original info using the same id i.
	 */
	private PlanVarInfo createVarInfo(final PlanNode theRewrittenNode,
	                                  final PlanVarInfo theOriginalVarInfo,
	                                  final PlanVarInfo.Builder theRewrittenVarInfoBuilder) {

		final PlanVarInfo rewrittenVarInfo = PlanVarInfo.create(theRewrittenVarInfoBuilder, theRewrittenNode);

		for (int i = 0; i <= rewrittenVarInfo.getMaxVarId(); i++) {
			final String varName = rewrittenVarInfo.getName(i);
			if (varName != null
				&& theOriginalVarInfo.getVarId(varName) == -1
				&& !rewrittenVarInfo.isInProjection(i)) {
				theRewrittenVarInfoBuilder.markAsAnonymous(i);
			}
			if (theOriginalVarInfo.isUsed(i)) {
				theRewrittenVarInfoBuilder.markAsUsed(i);
			}
		}

		return theRewrittenVarInfoBuilder.build();
	}

	@Override
	public boolean needsUpToDateCosts() {
		return false;
	}

	/**
	 * Returns a visitor whose scan rewriting and service handling close over the optimization
	 * context, the rewriting context and this rewriter's fields. It is protected so that a
	 * subclass can supply its own visitor.
	 */
	protected RewriteVisitor createRewriteVisitor(final OptimizationContext theContext,
	                                              final RewritingToPlanNodeContext theRewritingToPlanNodeContext) {
		return new RewriteVisitor() {
			// whether the rewriting uses the empty predicate checkers

			private boolean mCheckEmpty = mReasonerState.getEmptyPredicateChecker() != null;

			@Override
			protected ReuseDecisionFunction getReuseDecisionFunction() {
				return ReuseDecisionFunctions.NEVER_REUSE;
			}

			@Override
			protected PlanNode rewriteScans(final Collection<ScanNode> theScans) throws Exception {

				// The stopwatch is never reset, so each debug message logs the total time since
				// rewriteScans started.
				final Stopwatch w = Stopwatch.createStarted();

				// create the clausifier for the scans
				final ScansClausifier aClausifier = new ScansClausifier(mReasonerState.getKb(), theContext.getReader(), theContext.getPlanVarInfo());

				LOGGER.debug("Scans clausifier in {}", w);

				final QueryClausificationResult queryClausification = aClausifier.clausify(theScans);

				LOGGER.debug("Query clausifier in {}", w);

				// if the scans cannot be clausified, no rewriting is done
				if (queryClausification == null) {
					return null;
				}

				// Scope and context are read from the first scan only and applied to the whole
				// group.
				final ScanNode aFirst = Iterables.getFirst(theScans, null);
				final QueryDataset.Scope aScansScope = aFirst.getScope();
				final QueryTerm aCxtVar = aFirst.getContext();

				// The empty checker covers only the graph IDs that are active for that scope and
				// context.
				final EmptyTermChecker queryEmptyChecker = getQueryEmptyChecker(theContext.getReader(),
				                                                                theContext.getActiveGraphIDs(aScansScope, aCxtVar));

				// The checker is closed only after the plan nodes are built.
				try (EmptyTermChecker ignored = queryEmptyChecker) {
					// create the rewriter to use from the existing Blackout rewriter and the current query
					final Blackout rewriter = new Blackout(mReasonerState.getClausificationResult(),
					                                       queryEmptyChecker);

					// The execution's cancellation point is passed into the rewrite.
					final RewritingResult aRewritingResult =
						rewriter.rewrite(queryClausification.getQuery(),
										 theContext.getExecutionContext().getCancellationPoint());

					LOGGER.debug("Rewrite query wrt ontology in {}", w);

					// An empty union is handled like a failed rewriting: null is returned.
					if (aRewritingResult == null || aRewritingResult.getUCQ().size() == 0){
						return null;
					}

					// Rendering is done only when debug logging is on and the rewriting has
					// additional (datalog) clauses. The trailing ", " is removed by cutting two
					// characters, so "a, b, " becomes "a, b".
					if (!aRewritingResult.getAdditionalClauses().isEmpty() && LOGGER.isDebugEnabled()) {
						final StringBuilder aRenderedScans = new StringBuilder();
						final QueryTermRenderer aRenderer = new QueryTermRenderer(theContext.getPlanVarInfo());
						for (final ScanNode theScan : theScans) {
							aRenderedScans.append(aRenderer.render(theScan.getSubject(),
							                                       theScan.getPredicate(),
							                                       theScan.getObject()))
							              .append(", ");
						}
						LOGGER.debug("Query contains a datalog rewriting for scans [{}].",
						             aRenderedScans.toString().substring(0, aRenderedScans.length() - 2));
					}

					// Clauses are translated using the shared variable info builder, the
					// clausified query variables, the active dataset narrowed to the scans' scope,
					// and the scans' context term.
					final QueryToPlanNode aQueryToPlanNode = new QueryToPlanNode(theRewritingToPlanNodeContext,
					                                                             queryClausification.variables(),
					                                                             new ScopedDataset(theContext.getCachedActiveGraph().getQueryDataset(),
					                                                                               aScansScope),
					                                                             aCxtVar,
					                                                             aRewritingResult);

					return rewritingToPlanNode(aQueryToPlanNode);
				}
			}

			// Returns a no-op checker when empty checks are off. Otherwise, a trivial global
			// checker is replaced by a QueryEmptyTermChecker reading the index for the active
			// graphs, and a non-trivial one is narrowed with getView. In both cases the result is
			// combined with the external supplier's checker.
			private EmptyTermChecker getQueryEmptyChecker(final IndexReader theReader,
			                                              final long[] theActiveGraphIDs) {
				if (!mCheckEmpty) {
					return EmptyTermChecker.dummy();
				}

				final EmptyTermChecker aGlobalChecker = mReasonerState.getEmptyPredicateChecker();
				final EmptyTermChecker aLocalChecker = aGlobalChecker.isTrivial()
				                                       ? new QueryEmptyTermChecker(theReader, theActiveGraphIDs)
						                               : aGlobalChecker.getView(theActiveGraphIDs);

				return CompositeEmptyPredicateChecker.ofNonNull(aLocalChecker,
				                                                mExternalEmptyPredicateChecker.get());

			}

			// Clauses are ordered with ClauseSorter so that similar clauses sit next to each
			// other. Each clause becomes a plan node, Empty nodes are dropped, and the rest are
			// merged by createNonRedundantUnion.
			private PlanNode rewritingToPlanNode(final QueryToPlanNode theQueryToPlanNode) throws DrasatorException {

				final Iterable<Clause> aClauses = ClauseSorter.sortBySimilarity(theQueryToPlanNode.mRewritingResult.getUCQ());
				final List<PlanNode> aPlanNodes = Lists.newArrayList();

				for (final Clause clause : aClauses) {
					final PlanNode aNode = theQueryToPlanNode.transform(clause);
					if (aNode.getType() != PlanNodeType.Empty) {
						aPlanNodes.add(aNode);
					}
				}

				return PlanNodes.createNonRedundantUnion(aPlanNodes);
			}

			@Override
			protected PlanNode transform(final ServiceJoinPlanNode theNode) {
				return theNode.toBuilder()
				              .serviceNode(transform(theNode.getServiceNode()))
				              .arg(transform(theNode.getArg(), this))
				              .build();
			}

			@Override
			protected ServicePlanNode transform(final ServicePlanNode theNode) {
				if (!mVirtualGraphReasoning) {
					return theNode;
				}

				final ServiceQuery serviceQuery = theNode.getQuery();
				if (serviceQuery instanceof LogicalServiceQuery && serviceQuery.isBodySparqlQuery()) {
					final ServicePlanNode.ServicePlanNodeBuilder aBuilder = theNode.toBuilder();
					// The flag is saved so that the finally block restores it even when the body
					// transform or the Reasoning check throws.
					final boolean aCheckEmpty = mCheckEmpty;
					try {
						// the empty predicate checks are disabled while rewriting the service clause body
						mCheckEmpty = false;

						final LogicalServiceQuery query = (LogicalServiceQuery) serviceQuery;
						PlanNode aServiceBody = query.body();
						aServiceBody = transform(aServiceBody, this);

						// If a Reasoning-type node is still present after rewriting, the service
						// node is rejected, and the message shows that node rendered against the
						// plan's variable info.
						final Optional<PlanNode> aNestedReasoningNode = PlanNodes.find(aServiceBody, n -> n.getType() == PlanNodeType.Reasoning);
						if (aNestedReasoningNode.isPresent()) {
							final String aNodeStr = new ExplainRenderer().render(aNestedReasoningNode.get(), theContext.getPlanVarInfo());
							throw new IllegalArgumentException("Service clause contains a pattern not supported by reasoning: " + aNodeStr);
						}

						aBuilder.query(query.replaceBody(aServiceBody));
					}
					finally {
						mCheckEmpty = aCheckEmpty;
					}
					return aBuilder.build();
				}

				return theNode;
			}

			@Override
			protected PlanNode transform(final AddPlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			@Override
			protected PlanNode transform(final CopyPlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			@Override
			protected PlanNode transform(final MovePlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			// ADD, COPY and MOVE nodes share this path. The node is converted by
			// UpdatePlanNodes.transform, which registers its variables in the shared builder, its
			// scopes are collapsed, and then it is visited by this visitor. getNode returns the
			// result of that visit.
			private PlanNode transformGraphUpdatePlanNode(final GraphUpdatePlanNode theNode) {
				PlanNode aNode = UpdatePlanNodes.transform(theNode, theRewritingToPlanNodeContext.getPlanVarInfoBuilder());
				aNode = ScopeCollapse.collapse(aNode);
				aNode.accept(this);
				return getNode();
			}
		};
	}

	/**
	 * Decides whether a cached optimized plan may be reused under the current optimization
	 * context.
	 */
	private static class ReuseFunction implements ReuseDecisionFunction {

		private final UUID mReasonerStateID;

		private ReuseFunction(final UUID theReasonerStateID) {
			mReasonerStateID = theReasonerStateID;
		}

		/**
		 * Returns ReplaceNotReused when the connection's reasoner state ID differs from the stored
		 * one. It also returns ReplaceNotReused when a BindPlanNode in the optimized plan binds a
		 * variable that the unoptimized root uses as a predicate or object. For example, if the
		 * root's object variables are {3} and a bind sets variable 3, the plan is not reused.
		 */
		@Override
		public ReuseDecision decide(final Plan theUnoptimizedPlan,
		                            final Plan theOptimizedPlan,
		                            final OptimizationContext theContext) {

			if (!Objects.equals(getReasonerStateID(theContext),
			                    mReasonerStateID)) {
				return ReuseDecision.ReplaceNotReused;
			}

			// check whether any reasoning variable has been inlined
			final PlanNode aRoot = theUnoptimizedPlan.getNode();
			final Set<Integer> aVars = Sets.union(aRoot.getPredicateVars(), aRoot.getObjectVars());
			final boolean isVarInlined = PlanNodes.any(theOptimizedPlan.getNode(),
			                                           n -> (n instanceof BindPlanNode)
			                                                && !Sets.intersection(((BindPlanNode)n).getBindings().keySet(), aVars).isEmpty());

			return isVarInlined
			       ? ReuseDecision.ReplaceNotReused
			       : ReuseDecision.Reused;
		}

		/**
		 * Any exception along the chain, such as a failed cast or an empty Optional, yields null.
		 * decide treats null as a mismatch unless the stored ID is also null.
		 */
		private UUID getReasonerStateID(final OptimizationContext theContext) {
			try {
				return ((BlackoutConnection)theContext.getConnection().get()
				                                      .as(ConnectableReasonerConnection.class)
				                                      .get()
				                                      .getReasonerConnection()).getReasonerState()
				                                                               .getID();
			}
			catch (final Exception ex) {
				return null;
			}
		}
	}
}
