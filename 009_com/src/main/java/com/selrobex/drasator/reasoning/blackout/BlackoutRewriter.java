/*
 * Rewrites query plans so that groups of scan nodes are answered through Blackout query rewriting
 * against the reasoner state's clausified ontology. `optimize` builds a shared rewriting context
 * and an anonymous rewrite visitor. The visitor clausifies each scan group, rewrites it with an
 * emptiness checker, and turns every clause of the resulting union into a plan node, joined by a
 * non-redundant union. Service bodies and ADD/COPY/MOVE updates are routed through the same
 * visitor. While scans are rewritten, the visitor records the constants the result depends on,
 * which the plan-cache reuse decision later checks. Afterwards the variable info is rebuilt from
 * the builder the rewriting added variables to.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.CompositeEmptyPredicateChecker;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.blackout.RewritingResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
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
import com.selrobex.drasator.plan.cache.TermPositionPredicate;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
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
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the reasoner state and configuration shared by every `optimize` call; per-call state lives
 * in the visitor created for that call.
 */
final class BlackoutRewriter implements PlanNodeOptimizer {
	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutRewriter.class);

	static final String NAME = "blackout";

	private final BlackoutReasonerState mReasonerState;
	/**
	 * When false, service bodies are returned untouched by the visitor.
	 */
	private final boolean mVirtualGraphReasoning;
	/**
	 * Queried each time a query emptiness checker is built, and combined with the local checker
	 * derived from the reasoner state.
	 */
	private final Supplier<EmptyTermChecker> mExternalEmptyPredicateChecker;
	private final RewritingStrategy mDefaultRewritingStrategy;

	BlackoutRewriter(BlackoutReasonerState theReasonerState,
	                 boolean theVirtualGraphReasoning,
	                 Supplier<EmptyTermChecker> externalEmptyPredicateChecker,
					 RewritingStrategy theRewritingStrategy) {
		mReasonerState = theReasonerState;
		mVirtualGraphReasoning = theVirtualGraphReasoning;
		mExternalEmptyPredicateChecker = externalEmptyPredicateChecker;
		mDefaultRewritingStrategy = theRewritingStrategy;
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public OptimizationResult optimize(PlanNode theNode,
									   OptimizationContext theContext) throws DrasatorException {
		BlackoutReasonerUtils.addBuiltinKeywords(theContext.getReader());
		// The context's var info builder is shared with clause-to-plan conversion and update
		// transforms, so variables they introduce end up in `createVarInfo`.
		RewritingToPlanNodeContext aRewritingContext = new RewritingToPlanNodeContext(theContext.getPlanVarInfo(),
				theContext.getReader(), mReasonerState.getNonIndividuals());

		RewriteVisitor aVisitor = createRewriteVisitor(theContext, aRewritingContext);
		PlanNode aOptimizedNode = aVisitor.rewrite(theNode, mDefaultRewritingStrategy, theContext);
		// The var info is rebuilt because rewriting can introduce variables the original info does
		// not know.
		var aVarInfo = createVarInfo(aOptimizedNode, theContext.getPlanVarInfo(), aRewritingContext.getPlanVarInfoBuilder());

		// The active graph is passed through unchanged; the visitor's reuse function lets a cached
		// plan be reused only under the conditions it recorded.
		return new OptimizationResult(aOptimizedNode,
									  aVarInfo,
									  theContext.getCachedActiveGraph(),
									  aVisitor.getReuseDecisionFunction());
	}

	/**
	 * Builds var info for the rewritten plan: a variable unknown to the original info (`getVarId`
	 * gives -1) and not projected is marked anonymous. For example, a helper variable added by a
	 * clause is hidden, while a projected `?x` stays named; use flags are copied from the original
	 * info by id.
	 */
	private PlanVarInfo createVarInfo(PlanNode theRewrittenNode, PlanVarInfo theOriginalVarInfo,
									  PlanVarInfo.Builder theRewrittenVarInfoBuilder) {
		PlanVarInfo rewrittenVarInfo = PlanVarInfo.create(theRewrittenVarInfoBuilder, theRewrittenNode);
		// The bound is inclusive because `getMaxVarId` is itself a valid id.
		for (int i = 0; i <= rewrittenVarInfo.getMaxVarId(); i++) {
			String varName = rewrittenVarInfo.getName(i);
			// vars introduced by the rewriting that are not projected are marked as anonymous
			if (varName != null && theOriginalVarInfo.getVarId(varName) == -1 && !rewrittenVarInfo.isInProjection(i)) {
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

	@Override
	public TermPositionPredicate getTermPositionPredicate(OptimizationContext cxt) {
		return (node, position) -> {
			switch (position) {
				case SUBJECT:
					return true;
				// the object position counts only for constant predicates other than rdf:type
				case OBJECT:
					// The cast assumes that object positions are only asked about for scan nodes.
					ScanNode scan = (ScanNode) node;
					return scan.getPredicate().isConstant()
							&& !RDF.TYPE.equals(scan.getPredicate().getValue().value());
				case PREDICATE:
				case GRAPH:
					return false;
				default:
					return TermPositionPredicate.BASE.apply(node, position);
			}
		};
	}

	/**
	 * The visitor's state (emptiness flag, sensitive constants, captured state id) is per call,
	 * since a new visitor is created for each `optimize`.
	 */
	protected RewriteVisitor createRewriteVisitor(OptimizationContext theContext, RewritingToPlanNodeContext theRewritingToPlanNodeContext) {
		return new RewriteVisitor() {
			// indicates if we should check that scans constants are non-empty;
			// this is set to false when service bodies are rewritten for virtual graphs
			private boolean mCheckEmpty = true;
			// Constants whose exact values the rewriting depended on; a cached plan is reused only
			// if the constant map sends each of them to itself.
			private final Set<Constant> mSensitiveConstants = Sets.newHashSet();
			// Captured when the visitor is created; the reuse check compares it with the state
			// behind a later context's connection.
			private final UUID mReasonerStateID = mReasonerState.getID();

			// Any failure while unwrapping the connection yields null, and null does not equal a
			// non-null captured id, so the plan is then not reused.
			private UUID getReasonerStateID(OptimizationContext theContext) {
				try {
					return ((BlackoutConnection)((ConnectableReasonerConnection) theContext.getConnection()
							.as(ConnectableReasonerConnection.class).get())
							.getReasonerConnection())
							.getReasonerState()
							.getID();
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			public ReuseDecisionFunction getReuseDecisionFunction() {
				// Example: with sensitive constants {`:p`, `:A`}, a constant map sending `:A` to
				// `:B` gives ReplaceNotReused. An empty set passes `allMatch`, so only the
				// state-id check applies.
				return (thePlanContext, theOptimizedPlan, theConstantMap, theInverseMap) -> {
					// reuse only if the plan is obtained with the same reasoner state
					if (!Objects.equals(getReasonerStateID(thePlanContext.getOptimizationContext()), mReasonerStateID)) {
						return ReuseDecision.ReplaceNotReused;
					}

					return mSensitiveConstants.stream()
									   .allMatch(c -> Objects.equals(c, theConstantMap.apply(c)))
						? ReuseDecision.Reused
							: ReuseDecision.ReplaceNotReused;
				};
			}

			// A constant predicate is recorded; for `rdf:type`, the object constant is also
			// recorded, or the subject if the object is not constant. With a variable predicate,
			// constant subjects and objects are recorded, and a constant graph context always is.
			private void collectSensitiveConstants(Collection<ScanNode> theScans) {
				PlanNodeVisitor collector = new BasePlanNodeVisitor() {
					@Override
					public void visit(ScanNode scan) {
						if (scan.getPredicate().isConstant()) {
							mSensitiveConstants.add((Constant) scan.getPredicate());

							if (RDF.TYPE.equals(scan.getPredicate().getValue().value())) {
								if (scan.getObject().isConstant()) {
									mSensitiveConstants.add((Constant) scan.getObject());
								}
								else if (scan.getSubject().isConstant()) {
									mSensitiveConstants.add((Constant) scan.getSubject());
								}
							}
						}
						else {
							Stream.of(scan.getSubject(), scan.getObject())
										.filter(Expressions::isConstant)
										.forEach(c -> mSensitiveConstants.add((Constant) c));
						}

						if (Expressions.isConstant(scan.getContext())) {
							mSensitiveConstants.add((Constant) scan.getContext());
						}
					}
				};

				theScans.forEach(s -> s.accept(collector));
			}

			@Override
			protected PlanNode rewriteScans(Collection<ScanNode> theScans) throws Exception {
				Stopwatch w = Stopwatch.createStarted();
				// Collected before clausification, so the constants are recorded even when null is
				// returned.
				collectSensitiveConstants(theScans);

				// clausify the scans into a query
				ScansClausifier aClausifier = new ScansClausifier(mReasonerState.getKb(), theContext.getReader(),
						theContext.getPlanVarInfo());
				LOGGER.debug("Scans clausifier in {}", w);
				QueryClausificationResult queryClausification = aClausifier.clausify(theScans);
				LOGGER.debug("Query clausifier in {}", w);

				if (queryClausification == null) return null;

				// Scope and context come from the first scan only, so every scan in the group is
				// expected to share them.
				ScanNode aFirst = Iterables.getFirst(theScans, null);
				QueryDataset.Scope aScansScope = aFirst.getScope();
				QueryTerm aCxtVar = aFirst.getContext();

				EmptyTermChecker queryEmptyChecker = getQueryEmptyChecker(theContext.getReader(),
																		  theContext.getActiveGraphIDs(aScansScope, aCxtVar));

				// The checker stays open until the clauses are converted, because
				// `QueryToPlanNode` receives it too.
				try(queryEmptyChecker) {
					Blackout rewriter = new Blackout(mReasonerState.getClausificationResult(), queryEmptyChecker);
					RewritingResult aRewritingResult = rewriter.rewrite(queryClausification.getQuery(),
							theContext.getExecutionContext().getMonitor());
					LOGGER.debug("Rewrite query wrt ontology in {}", w);

					if (aRewritingResult == null || aRewritingResult.getUCQ().size() == 0) {
						return null;
					}

					if (!aRewritingResult.getAdditionalClauses().isEmpty() && LOGGER.isDebugEnabled()) {
						StringBuilder aRenderedScans = new StringBuilder();
						QueryTermRenderer aRenderer = new QueryTermRenderer(theContext.getPlanVarInfo());
						for (ScanNode theScan : theScans) {
							aRenderedScans.append(aRenderer.render(theScan.getSubject(), theScan.getPredicate(), theScan.getObject()))
									.append(", ");
						}
						// The substring drops the trailing ", "; two scans render as "a, b, " and
						// are logged as "a, b".
						LOGGER.debug("Query contains a datalog rewriting for scans [{}].", aRenderedScans.toString().substring(0,
								aRenderedScans.length() - 2));
					}

					QueryToPlanNode aQueryToPlanNode = new QueryToPlanNode(theRewritingToPlanNodeContext,
							queryClausification.variables(),
							new ScopedDataset(theContext.getCachedActiveGraph().getQueryDataset(), aScansScope),
							aCxtVar,
							aRewritingResult,
							queryEmptyChecker);
					return rewritingToPlanNode(aQueryToPlanNode);
				}
			}

			// Returns a no-op checker while a service body is rewritten. Otherwise, when the
			// global checker is trivial, it builds a checker for this query's active graphs from
			// the index; else it uses a view of the global one restricted to those graph ids.
			private EmptyTermChecker getQueryEmptyChecker(IndexReader theReader, long[] theActiveGraphIDs) {
				if (!mCheckEmpty) return EmptyTermChecker.dummy();

				EmptyTermChecker aGlobalChecker = mReasonerState.getEmptyPredicateChecker();
				EmptyTermChecker aLocalChecker = aGlobalChecker.isTrivial()
						? new QueryEmptyTermChecker(theReader, theActiveGraphIDs)
						: aGlobalChecker.getView(theActiveGraphIDs);

				return CompositeEmptyPredicateChecker.ofNonNull(aLocalChecker, mExternalEmptyPredicateChecker.get());
			}

			private PlanNode rewritingToPlanNode(QueryToPlanNode theQueryToPlanNode) throws DrasatorException {
				// Clauses are sorted by similarity before conversion; clauses that convert to an
				// Empty node are dropped before the union is built.
				Iterable<Clause> aClauses = ClauseSorter.sortBySimilarity(theQueryToPlanNode.mRewritingResult.getUCQ());
				List<PlanNode> aPlanNodes = Lists.newArrayList();
				for (Clause clause : aClauses) {
					PlanNode aNode = theQueryToPlanNode.transform(clause);
					if (aNode.getType() != PlanNodeType.Empty) {
						aPlanNodes.add(aNode);
					}
				}

				return PlanNodes.createNonRedundantUnion(aPlanNodes);
			}

			// The service node goes through the `ServicePlanNode` transform below, and the
			// argument goes through this visitor.
			protected PlanNode transform(ServiceJoinPlanNode theNode) {
				return theNode.toBuilder()
						.serviceNode(transform(theNode.getServiceNode()))
						.arg(transform(theNode.getArg(), this))
						.build();
			}

			@Override
			protected ServicePlanNode transform(ServicePlanNode theNode) {
				// service bodies are rewritten only with virtual graph reasoning
				if (!mVirtualGraphReasoning) return theNode;

				ServiceQuery serviceQuery = theNode.getQuery();
				if (!(serviceQuery instanceof LogicalServiceQuery) || !serviceQuery.isBodySparqlQuery())
					return theNode;

				ServicePlanNode.ServicePlanNodeBuilder aBuilder = theNode.toBuilder();
				// The previous flag is restored in `finally`, so nested services and exceptions
				// leave emptiness checking as it was.
				boolean aCheckEmpty = mCheckEmpty;
				try {
					// emptiness is not checked while rewriting the service body
					mCheckEmpty = false;

					LogicalServiceQuery query = ((LogicalServiceQuery) serviceQuery);
					PlanNode aServiceBody = query.body();
					aServiceBody = transform(aServiceBody, this);

					// A Reasoning node still in the rewritten body marks a pattern this rewriting
					// cannot express, so the whole service is rejected with that node rendered in
					// the message.
					Optional<PlanNode> aNestedReasoningNode = PlanNodes.find(aServiceBody, n -> n.getType() == PlanNodeType.Reasoning);
					if (aNestedReasoningNode.isPresent()) {
						String aNodeStr = new ExplainRenderer().render(aNestedReasoningNode.get(), theContext.getPlanVarInfo());
						throw new IllegalArgumentException(
								"Service clause contains a pattern not supported by reasoning: " + aNodeStr);
					}
					aBuilder.query(query.replaceBody(aServiceBody));
				} finally {
					mCheckEmpty = aCheckEmpty;
				}

				return (ServicePlanNode) aBuilder.build();
			}

			protected PlanNode transform(AddPlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			protected PlanNode transform(CopyPlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			protected PlanNode transform(MovePlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			// ADD, COPY and MOVE are converted into plain plan nodes using the shared var info
			// builder, scope-collapsed, then visited; the result is read back with `getNode()`.
			private PlanNode transformGraphUpdatePlanNode(GraphUpdatePlanNode theNode) {
				PlanNode aNode = UpdatePlanNodes.transform(theNode, theRewritingToPlanNodeContext.getPlanVarInfoBuilder());
				// collapse the scopes before rewriting the transformed update node
				aNode = ScopeCollapse.collapse(aNode);
				aNode.accept(this);
				return getNode();
			}
		};
	}
}
